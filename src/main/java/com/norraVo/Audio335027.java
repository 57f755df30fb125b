/*
 * Shows an audio playlist in a RecyclerView and drives a player service with play, pause, stop,
 * previous and next intents, keeping the seek bar and time labels in step through local broadcasts
 * and a poller. The playlist is built from resource arrays or comes from a playlist-manager
 * service that loads, expands and saves a JSON copy and answers by broadcast; each copy replaces
 * the playlist field and is handed to the player. A bound cache service holds per-track cache
 * state, which a background task reconciles with storage and the player. onCreate binds the cache,
 * onStart binds the player and registers receivers, onStop reverses those and saves, onDestroy
 * unbinds the cache.
 */
package com.norraVo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as click listener for the transport and mode buttons and as selection and context-menu
 * listener for the PlaylistAdapter rows, so every control routes back into this one instance and
 * its shared playlist and audioService fields.
 */
public class Audio335027 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemContextListener {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean initialized = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The refresh item from the options menu, kept so a spinner can be set as its action view. It
     * stays null until onCreateOptionsMenu runs with needRefresh true, and is reset to null when
     * the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu checks it and
     * shows the spinner once the refresh item is found. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist comes from the manager service, which also decides whether the
     * refresh menu item is kept; it survives recreation through the saved bundle.
     */
    private boolean needRefresh;
    /**
     * When true, track 0 starts once both the playlist and the player are present;
     * onServiceConnected and refreshAdapter clear it after acting so it fires at most once.
     */
    private boolean playOnConnect;
    /**
     * Set from Playlist.isExpandable; when true the playlist is loaded or expanded by the manager
     * service, saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private boolean cacheBound;
    /**
     * The playlist the list shows. onServiceConnected may replace it with the service's own
     * instance when isSameAs matches, after which both hold one object, so index changes here are
     * seen by the player.
     */
    private Playlist playlist;
    private AudioCacheController pendingCacheLoad;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class name in the activity_000_classes array, or -1 when it is not listed;
     * the share actions use it to pick the fallback title.
     */
    int activityIndex = -1;
    /**
     * Menu code 1, 2 or 3 and the row waiting on a permission step; both go back to -1 when the
     * request finishes, is refused or is cancelled, and onActivityResult acts only when both are
     * set.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True while the track-info dialog is meant to be visible; onPrepareDialog fills the dialog
     * only when it is set, and the OK button or cancel clears it.
     */
    boolean showingTrackInfo;
    private PlaybackMode playerType;
    /**
     * These fields hold the text shown in the track-info dialog; onSaveInstanceState writes them
     * and onCreate reads them back so a recreated dialog shows the same data.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The lookup currently fetching track info; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared when showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable, so a recreated activity
     * knows a lookup was under way and forces a fresh playlist load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Last text given to setTrackTitle, kept even when the label view is missing; several checks
     * compare it against the no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * Volatile, so a write from another thread is seen on the UI thread. hasTrackChanged compares
     * uris against it, and it survives recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private Toast toast;
    /**
     * Both tint colours start at the same constant and are replaced by applyThemeColors once the
     * toolbar theme or swatch is known.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is true between onServiceConnected and disconnect or onStop.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a bind that has not connected.
     */
    private boolean bindRequested;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These flags decide which context-menu and toolbar entries are offered and whether their
     * handlers act; all start true in the constructor.
     */
    private boolean allowRingtoneMenu;
    private boolean allowNotificationMenu;
    private boolean allowAlarmMenu;
    private boolean allowShareMenu;
    private boolean showShareAction;
    /**
     * The visibility the next blink tick applies to the current-time label: true shows it, false
     * hides it, and each tick flips it.
     */
    private boolean blinkVisible;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Shows the paused state by toggling the time label; startBlink and onServiceConnected start
     * it only when it is not running, and resetBlink stops it.
     */
    private BlinkTimer blinkTimer;
    /**
     * Created in the constructor without a Looper argument, so it binds to the constructing
     * thread, the main thread, and runnables posted from lookup callbacks run on the UI thread.
     */
    private final Handler uiHandler;
    private int displayRotation;
    /**
     * Row to play once, taken from the AutoPlayTrack intent extra, or -1; refreshAdapter or
     * onServiceConnected consume it and reset it to -1.
     */
    private int autoPlayTrackIndex;
    /**
     * The two connections feed audioService and audioCacheService; each field is only set inside
     * its onServiceConnected callback.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Reposts itself through the seek bar, one second apart, only while the player reports
     * playing, so the chain ends on its own when playback stops or pauses.
     */
    private Runnable progressUpdater;

    /**
     * Sets the defaults and builds the connection callbacks, the blink task and the progress
     * poller; no view is touched here because the layout is not set until onCreate.
     */
    public Audio335027() {
        playerType = PlaybackMode.STREAM;
        toast = null;
        // The constant is kept as given; applyThemeColors overwrites both fields before the
        // colours are used on screen.
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        allowRingtoneMenu = true;
        allowNotificationMenu = true;
        allowAlarmMenu = true;
        allowShareMenu = true;
        showShareAction = true;
        blinkVisible = false;
        uiHandler = new Handler();
        displayRotation = -1;
        autoPlayTrackIndex = -1;
        // Order in this callback: refresh the controls, start the blink if this playlist is
        // paused, reconcile the two playlists, then run any pending auto-play, so play starts on
        // the reconciled playlist.
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder holds the service and get() yields it; every later use checks
                // audioService for null in case get() yields none.
                audioService = (AudioService) ((AudioServiceBinder) iBinder).service.get();
                serviceBound = true;
                // Runs before the playlist reconcile so the seek bar and buttons reflect the
                // service's present state as soon as it connects.
                refreshPlaybackUi();
                // Same start logic as startBlink: post only when not running, so a paused track
                // shown on connect blinks once rather than with stacked tasks.
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                    if (blinkTimer != null) {
                        BlinkTimer blinkTimer = Audio335027.this.blinkTimer;
                        if (!blinkTimer.running) {
                            blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                            blinkTimer.running = true;
                        }
                    }
                }
                // A service without tracks gets this activity's playlist but is told not to start
                // playing when loaded, so binding alone never starts audio.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setPlayWhenLoaded(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayWhenLoaded(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // The intent's auto-play row wins over playOnConnect; both are cleared after
                    // use, so a later reconnect does not replay a track.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        playOnConnect = false;
                    } else if (playOnConnect) {
                        playTrack(0);
                        playOnConnect = false;
                    }
                }
                // Read through getShuffleMode and getRepeatMode, which prefer the saved
                // preferences over the playlist and service.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared: audioService keeps its last value and bindRequested
                // stays set, so onStop still unbinds this connection.
                serviceBound = false;
            }
        };
        // On connect, the cache service is pointed at the shared cache key, the activity's own
        // cache file is merged in if needed, and a cache sync is started.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // cacheBound is cleared, and pendingCacheLoad reset, when the service disconnects.
                audioCacheService = (AudioCacheService) ((AudioServiceBinder) iBinder).service.get();
                cacheBound = true;
                AudioCacheService audioCacheService = Audio335027.this.audioCacheService;
                // Moves the cache service to the "audio_cache.dat" key. A cache open under a
                // different, non-empty key is registered and saved first, so its entries are not
                // lost when switching.
                if (audioCacheService.currentCache != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentKey)) {
                        if (audioCacheService.currentKey == null || audioCacheService.currentKey.length() <= 0) {
                            audioCacheService.switchCache("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerCache(audioCacheService.currentKey, audioCacheService.currentCache);
                            audioCacheService.saveCache(audioCacheService.currentKey);
                            audioCacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.switchCache("audio_cache.dat", false);
                }
                // A loader merging the file Audio335027_cache.dat is started unless that file was
                // recorded as not found or is already the open key; the intent sets the
                // MERGE_AND_DELETE extra to true.
                if (!(AudioCacheService.wasNotFound(audioCacheService, "Audio335027_cache.dat") || "Audio335027_cache.dat".equals(audioCacheService.currentKey))) {
                    Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                    intent.putExtra("com.example.snoringsounds.extra.FILENAME", "Audio335027_cache.dat");
                    intent.putExtra("com.example.snoringsounds.extra.MERGE_AND_DELETE", true);
                    audioCacheService.startService(intent);
                }
                // Does nothing unless the playlist has also arrived; refreshAdapter calls it too,
                // so whichever of playlist and cache service comes second starts the sync.
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Clearing pendingCacheLoad drops any load waiting for this connection, since the
                // service it targeted is gone.
                cacheBound = false;
                pendingCacheLoad = null;
            }
        };
        // Each tick flips the label; the null check covers ticks that arrive before the label is
        // found or after the view is gone.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Toggles the current-time label between visible and invisible on each
                // tick, which shows the paused state.
                if (currentTimeView != null) {
                    TextView view;
                    int visibility;
                    // Starting from false, the first tick hides the label and the second shows it,
                    // so a paused track's time flashes at the timer interval.
                    if (blinkVisible) {
                        view = Audio335027.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        view = Audio335027.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the player position into the seek bar and the current-time label; started by
        // refreshPlaybackUi when the player is prepared and playing.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // The player reports -1 for an unknown position; the label then shows
                        // "0:00", and SeekBar.setProgress clamps a value below zero to 0.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        // The repost is tied to isPlaying, so after pause or stop the next tick
                        // does not come; Playing broadcasts restart it through refreshPlaybackUi.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text: the title with artist, album and year in parentheses, empty parts
     * dropped, the uri appended for web items, and the uri alone when there is no title. For title
     * "Rain", no artist, album "Waves" and no year this gives "Rain (Waves)".
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail is present, so a bare title
                // stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String described = title + " (";
                    if (hasArtist) {
                        described = described + artist;
                        if (hasAlbum) {
                            described = described + ", " + album;
                        }
                        if (hasYear) {
                            described = described + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            described = described + year;
                        }
                    } else {
                        described = described + album;
                        if (hasYear) {
                            described = described + ", " + year;
                        }
                    }
                    title = described + ")";
                }
                // The title is non-empty on this path, so a web item reads as title, a space and
                // the uri; other items use the title alone.
                text = audioItem.isWebUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Empty stays empty rather than being wrapped, which lets the share handlers test the
        // length and fall back to the activity title.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Second permission step for ringtone, notification and alarm setting: storage write access.
     * The pending code and row are stored first, because the grant may arrive later in
     * onRequestPermissionsResult or after the rationale dialog.
     */
    private void requestPermissionsFor(final int code, int trackIndex) {
        this.pendingPermissionCode = code;
        this.pendingTrackIndex = trackIndex;
        // Only when the permission is already granted is
        // the action run right away and the pending state cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform reports a rationale when an earlier request was refused; the user then
            // sees the explanation before the system prompt is shown again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Every choice except the positive button abandons the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code is used as request code, so the result reaches
                                // onRequestPermissionsResult under the same 1, 2 or 3 the menu
                                // used.
                                ActivityCompat.requestPermissions(Audio335027.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                return;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is shown at once; its result carries
            // code and pendingTrackIndex is read there.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            return;
        }
        switch (code) {
            // Menu codes 1, 2 and 3 map to the ringtone, notification and alarm types that
            // startSetRingtone and getRingtoneTypeName expect.
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared only on this granted path; the other paths leave the pending values for the
        // dialog or the result callback to clear.
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load Audio335027_playlist.json when the saved copy is no older
     * than maxAgeMillis; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.norraVo.Audio335027.PlaylistManager.action.LOAD", null, this, Audio335027_PlaylistManager.class);
        intent.putExtra("com.norraVo.PlaylistManager.extra.FILENAME", "Audio335027_playlist.json");
        intent.putExtra("com.norraVo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Callback target for the lookup tasks. The task fields are cleared first, and the dialog work
     * is posted to uiHandler, so the dialogs are touched on the main thread whichever thread calls
     * this.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastStats shoutcastStats) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.uiHandler != null) {
            // Removes the progress dialog 3, fills the info fields and shows dialog 2, which
            // onPrepareDialog fills from those fields.
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    String string;
                    removeDialog(3);
                    // ShoutcastStats.empty() is compared by reference, so only that exact instance
                    // or null counts as no stats; then just the item's title is shown and the
                    // stats text is blank.
                    if (shoutcastStats == null || shoutcastStats == ShoutcastStats.empty()) {
                        trackInfoTitle = audioItem.title;
                        string = "";
                    } else {
                        String property = System.getProperty("line.separator");
                        // With a song title the dialog heading becomes the item title, a blank
                        // line and the song title, joined with the platform line separator.
                        trackInfoTitle = shoutcastStats.getSongTitle().length() > 0 ? audioItem.title + property + property + shoutcastStats.getSongTitle() : audioItem.title;
                        String string2 = getString(shoutcastStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The stats text stacks status, current and unique listeners, peak
                        // listeners, max listeners and bitrate, one per line, each through its own
                        // format string.
                        String str = ((string2 + property) + getString(R.string.metadata_current_listeners, shoutcastStats.currentListeners, shoutcastStats.uniqueListeners)) + property;
                        str = (str + getString(R.string.metadata_peak_listeners, shoutcastStats.peakListeners)) + property;
                        str = (str + getString(R.string.metadata_max_listeners, shoutcastStats.maxListeners)) + property;
                        string = str + getString(R.string.metadata_bitrate, shoutcastStats.bitrate);
                    }
                    trackInfoShoutcast = string;
                    // Artist, album and year are blanked on every call, so onPrepareDialog hides
                    // those three sections for info shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Both showDialog and the removal of dialog 3 run inside the posted runnable,
                    // so they keep their order.
                    showDialog(2);
                    hasTrackChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * The menu group id names the action and the item id carries the row position;
     * onContextItemSelected reads both back. Nothing is added when there is no playlist or the
     * position is out of range.
     */
    @Override
    public final void onPlaylistItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    // Track info (group 6) is offered only when the row has an item; otherwise the
                    // menu gets a generic header and no info entry.
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, while notification and alarm sounds do
                // not.
                if (this.allowRingtoneMenu && hasTelephony()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.allowNotificationMenu) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.allowAlarmMenu) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.allowShareMenu) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /** The lookup has ended: no task is running and no item waits for its info. */
    final void handleGetTrackInfoDone() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /** New track info starts at the top of the dialog. */
    final void setTrackInfoBlurb() {
        this.trackInfoScrollY = 0;
    }

    /** Drops the track-info dialog, so the next showDialog(2) builds it anew with the fields. */
    final void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. With lastBadHtml null any non-null
     * uri counts as changed; a null uri never does.
     */
    private boolean hasTrackChanged(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons when both exist: pause only when playing is
     * true and the player is on this activity's playlist, so another playlist playing still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        // Lookups are cached in the fields; onCreate may have filled them already, and they are
        // found on first use otherwise.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it inactive; SHUFFLE keeps the current icon and tints
     * it active; any other value takes the default path with the same result as SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both this playlist and the player's, reshuffling on SHUFFLE, then stores
     * it under PLAYLIST_MODE, which getShuffleMode reads first, and shows the optional message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // A shuffle builds a new order here; when the service holds the same instance, the
            // copy step below finds the order already in place.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The player's playlist is read fresh each call, since it can differ from this one when
        // another playlist was started.
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                Playlist playlist = this.playlist;
                boolean copied = false;
                // Reuse this activity's shuffle order so both playlists stay in step
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // For example, an order of 5 entries is copied to a service list of 5 items or
                    // of none; a service list of 7 items gets its own shuffle instead, because a
                    // 5-entry order would not cover it.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The indicator is repainted before the preference write, so the button changes even when
        // getPrefs yields null.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // commit writes synchronously, so the next getShuffleMode, for example from
                // onPrepareOptionsMenu, already sees the new mode.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon tinted inactive; ONE_TRACK uses the repeat-one icon and ALL_TRACKS
     * the plain icon, both tinted active; any other value gets the plain icon tinted inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the player through its setter and on this playlist directly, repaints the
     * indicator and stores it under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean isCachedFileAvailable(String path) {
        // True only when the cache service is bound and the file at the cached item's path, which
        // the cache keeps whole, exists. A null or empty path counts as missing.
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    // Keeps the service's playlist on the same track when a reloaded copy of it arrives
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a player and a new playlist; without a player the new playlist is not handed
        // over here at all.
        if (this.audioService != null && newPlaylist != null) {
            // When the player has no playlist the matching step is skipped and the new one is
            // handed over as is.
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                Playlist current = this.playlist;
                // same stays true when this activity's playlist is the player's object or matches
                // it field by field; only then is the index search skipped.
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!EqualityUtils.areEqual(servicePlaylist.type, current.type) || !EqualityUtils.areEqual(servicePlaylist.id, current.id)
                                || !EqualityUtils.areEqual(servicePlaylist.name, current.name) || !EqualityUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualityUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode) || !EqualityUtils.areEqual(servicePlaylist.source, current.source)
                                || !EqualityUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode) || !EqualityUtils.areEqual(servicePlaylist.lastUpdated, current.lastUpdated)
                                || !EqualityUtils.areEqual(servicePlaylist.items, current.items) || !EqualityUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // When the player runs a different playlist than the one being replaced, the new
                // one is handed over only if it isSameAs the player's; otherwise this returns and
                // the player keeps its own.
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The player's index is kept when it still points at the item the player
                    // reports as current; otherwise the item is searched for in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // First pass matches with equals; the second pass, only if the first
                            // fails, compares uris ignoring case. For example, a current item at
                            // index 2 that now sits at index 4 gives index 4.
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or past the end leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied so saveListScroll stores the real state for the new
                // playlist.
                newPlaylist.playerState = this.audioService.getState();
            }
            // startPosition 0 makes the handed-over playlist start from the beginning of its track
            // when played next.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of that toast;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * First permission step on API 23 and up: the user is asked to open the system screen that
     * grants write-settings access. The pending code and row are kept for onActivityResult.
     */
    private void requestWriteSettingsPermission(final int code, int trackIndex) {
        this.pendingPermissionCode = code;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The screen is opened for this package by its package: uri; request code
                        // 50 is what onActivityResult waits for.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norraVo"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks the label up once and caches it; onStop does not clear this field, unlike the title
     * label and seek bar.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets activeColor and inactiveColor and tints the transport controls. A foregroundColor of -1
     * asks for the toolbar theme's foreground instead; when that theme cannot be resolved,
     * activeColor keeps its previous value.
     */
    private void applyThemeColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                foregroundColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeId));
                this.activeColor = foregroundColor;
            }
        } else {
            this.activeColor = foregroundColor;
        }
        // inactiveColor falls back to activeColor and is then derived from the toolbar theme when
        // one resolves, so both are valid even without a theme.
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), this.activeColor);
        }
        // Play, pause, previous, next, the title and both time labels get the active colour; the
        // shuffle and repeat indicators get the inactive one until updateModeIndicators repaints
        // them.
        int c = this.activeColor;
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(c, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(c, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(c);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(c);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(c, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(c, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(c);
        }
    }

    /**
     * The type is TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Live streams are refused, and a
     * ringtone also needs telephony.
     */
    private void startSetRingtone(int position, int type) {
        // Checks run in order: mounted external storage, a playlist, a valid row, not a live
        // stream, then telephony for ringtones; each failure shows its own long toast.
        AudioItem item = null;
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot be saved as a sound, so they are refused with a message
                    // naming the requested type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norraVo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norraVo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.norraVo.SetRingtoneService.RINGTONE_TYPE", type);
                        // SetRingtoneService gets the item, the playlist folder and the type; its
                        // outcome arrives as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Starts a row: marks it current, hands the playlist to the player and sends the play action
     * with the row index. The item is read through the adapter, so the adapter must hold the same
     * playlist; without a player nothing is sent.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            // The index is set before the playlist is handed over, so the player receives it
            // already pointing at the chosen row.
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setPlayWhenLoaded(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.norraVo.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached label makes refreshPlaybackUi look it up again and replace the
            // title with the player's now-playing text.
            this.trackTitleView = null;
            // With the player bound the UI is refreshed now; otherwise the play intent is reused
            // to bind, and onServiceConnected refreshes once it connects.
            if (this.serviceBound) {
                refreshPlaybackUi();
            } else {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Yields "audio_event"; the callers discard the value.
     */
    private static String getPlaybackEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label for the toasts in startSetRingtone.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                // Any other type throws an exception.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * statusText is updated even when the label view is missing, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service, which saves the
     * result to Audio335027_playlist.json and answers with PLAYLIST_EXPANDED or an ERROR carrying
     * ERROR_EXPANDING. The refresh spinner runs until one of those arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norraVo.Audio335027.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio335027_PlaylistManager.class);
        // The descriptor carries the fixed id, the automatic type, the current modes and this
        // class name, and is passed through setCurrentPlaylist before the intent starts, so the
        // service finds it when it runs.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio335027/playlist_0";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio335027_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four arrays are passed by resource id; the service reads the files, titles,
        // descriptions and types itself.
        intent.putExtra("com.norraVo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio335027_track_files);
        intent.putExtra("com.norraVo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio335027_track_titles);
        intent.putExtra("com.norraVo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio335027_track_descriptions);
        intent.putExtra("com.norraVo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio335027_track_types);
        intent.putExtra("com.norraVo.PlaylistManager.extra.FILENAME", "Audio335027_playlist.json");
        intent.putExtra("com.norraVo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu does not exist yet, this only sets progressWhenReady and the spinner
        // appears when the menu is built.
        showRefreshButton();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, then restores
     * scroll, starts the cache sync and runs any pending auto-play. Returns at once before
     * onCreate has found the RecyclerView.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Scroll is restored after the adapter change so the stored position exists in the new
        // data.
        restoreListScroll();
        startCacheSync();
        // Auto-play waits for both a playlist and a player; otherwise the pending values stay for
        // onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Plays only when the player is stopped, or paused on another playlist, so a track
                // already playing or paused on this playlist is not restarted. autoPlayTrackIndex
                // is cleared either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                // With no auto-play row and no playOnConnect request there is nothing to start, so
                // the method ends here.
                if (!this.playOnConnect) {
                    return;
                }
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
            }
            this.playOnConnect = false;
        }
    }

    /**
     * The mode keys live in a file named explicitly, not in getPreferences, whose file is named
     * after the activity class; restoreListScroll and saveListScroll use the latter.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.norraVo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preference first, then the playlist, then the player, then OFF. readSavedRepeatMode defaults
     * to OFF when the key is missing, so the later fallbacks apply only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode readSavedRepeatMode = readSavedRepeatMode();
        if (readSavedRepeatMode != null) {
            return readSavedRepeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        // With neither playlist nor player the result is OFF.
        return this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode readSavedShuffleMode = readSavedShuffleMode();
        if (readSavedShuffleMode != null) {
            return readSavedShuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        return this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the stored name does not match any
     * constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as "OFF", so a fresh install gets repeat off.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListScroll; with nothing saved it goes
     * to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Per-activity preferences, so this scroll index is separate from the mode keys in
            // getPrefs.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Runs on pause and before a refresh; it also stores the playlist's player state and current
     * index next to the scroll row.
     */
    private void saveListScroll() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        // playerState is written by name only when a playlist exists; with none
                        // the old values stay in the file.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Zeroes the bar and time label; the bar is looked up lazily because onStop drops the cached
     * view.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Central gate for the UI: only when the player's playlist isSameAs this one do broadcasts
     * update the screen, seeks reach the player and previous or next go to the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 write-settings access needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as telephony present. PHONE_TYPE_NONE means no
        // radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Brings the list's cache states in line once both the playlist and the cache service are there
    private void startCacheSync() {
        // Only one task runs at a time; the field is cleared only in onStop, so after one run
        // another starts only once the activity has stopped and started again.
        if (this.playlist != null && this.audioCacheService != null && this.cacheSyncTask == null) {
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * The running flag keeps the blink task from being posted twice when both a connect and a
     * Paused broadcast ask for it.
     */
    private void startBlink() {
        if (this.blinkTimer != null) {
            BlinkTimer blinkTimer = this.blinkTimer;
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Only a read-write mount counts here, unlike CacheSyncTask, which also accepts a read-only
     * mount.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Puts a ProgressBar in the refresh item's place; when the menu is not built yet, the request
     * is stored so onCreateOptionsMenu applies it.
     */
    private void showRefreshButton() {
        boolean waitForMenu = true;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new ProgressBar(this));
            waitForMenu = false;
        }
        this.progressWhenReady = waitForMenu;
    }

    /**
     * Removes the spinner and any stored request, so a later onCreateOptionsMenu does not bring it
     * back.
     */
    private void hideRefreshButton() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Brings the seek bar, buttons, title and times in line with the player. The bar is looked up
     * on every call because onStop clears the field.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Without a player on this playlist everything is reset to "0:00" and the no_track
            // title, the bar is disabled, blinking stops and the list is redrawn.
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // Duration and position are read only once the player is prepared; before that the bar
            // is just zeroed and enabled.
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when the label was never found, no text was recorded
                // or it still shows no_track, so text from a NOW_PLAYING_TEXT broadcast is not
                // overwritten.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                String text;
                // -1 from the player means no position yet; the bar and label then show zero.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    text = TimeFormat.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                int duration = this.audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                // Starts the one-second poller only while playing; a paused player keeps the
                // values just drawn.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is set on each call, replacing the old one, so only one is ever
            // attached.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act: they seek the player when it is on this playlist and
                    // always update the label, so dragging while another playlist plays changes
                    // only the display.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            // Uses the live playing flag; the buttons then follow isPlayingCurrentPlaylist inside
            // updatePlayPauseButtons.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager service through setCurrentPlaylist before starting the
     * save, so the service writes the current copy to Audio335027_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norraVo.Audio335027.PlaylistManager.action.SAVE", null, this, Audio335027_PlaylistManager.class);
        intent.putExtra("com.norraVo.PlaylistManager.extra.FILENAME", "Audio335027_playlist.json");
        Audio335027_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops the timer and leaves the label visible, so a blink stopped mid-cycle never leaves the
     * time hidden; nothing happens before the label has been found.
     */
    private void resetBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onPlaylistItemSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getPlaybackEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio335027_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array onCreate searches to set activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker, passing this activity and the string "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If access is now granted and a request is
     * pending, the storage step runs; if not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must be set; the dialog's cancel paths set them to -1, so a
                // cancelled flow does not resume here.
                if (!(this.pendingPermissionCode == -1 || this.pendingTrackIndex == -1)) {
                    requestPermissionsFor(this.pendingPermissionCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the player and plays its current row, or row 0 without a
            // playlist; it does not check isPlayingCurrentPlaylist, so it takes over from another
            // playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.norraVo.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norraVo.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getPlaybackEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the player on this playlist the service moves the track; otherwise only
                // this playlist's cursor moves and the list is redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles to SEQUENTIAL, so the button always flips
                // between the two.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each click moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
                // to OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action, as added by the context-menu
     * builders. An id of -1 and unknown groups go to the base class; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            AudioItem selectedItem;
            String title;
            Intent intent2;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.allowRingtoneMenu) {
                        // Without write-settings access the user is first sent to the settings
                        // screen and the storage step follows in onActivityResult; with it, the
                        // storage step runs now.
                        if (canWriteSettings()) {
                            requestPermissionsFor(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.allowNotificationMenu) {
                        if (canWriteSettings()) {
                            requestPermissionsFor(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.allowAlarmMenu) {
                        if (canWriteSettings()) {
                            requestPermissionsFor(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.allowShareMenu) {
                        Intent intent3 = null;
                        if (this.playlist != null) {
                            selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                title = describeItem(selectedItem);
                                // An empty description falls back to the listening_to text with
                                // the activity's own title.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex));
                                }
                                intent2 = new Intent(Intent.ACTION_SEND);
                                intent2.setType("text/plain");
                                intent2.putExtra(Intent.EXTRA_TEXT, title);
                                intent3 = intent2;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent3 != null) {
                            startActivity(intent3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Two separate request codes keep the play and load PendingIntents
                            // distinct, since PendingIntents that differ only in extras and share
                            // a request code would be merged by the system.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            title = selectedItem.title;
                            // Group 11 queues a download that plays when done: the play intent
                            // names the row, the playlist id and the manager prefix, and carries a
                            // PendingIntent that starts the manager's load of the saved file.
                            Intent playIntent = new Intent("com.norraVo.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.norraVo.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.norraVo.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.norraVo.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.norraVo.extra.PLAYLIST_MANAGER_PREFIX", Audio335027_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.norraVo.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio335027_PlaylistManager.createLoadIntent(this, "Audio335027_playlist.json");
                            playIntent.putExtra("com.norraVo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent means the play request could not be built, so
                            // the download is not queued and an error toast is shown.
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts it with the same autoplay intent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.queueDownload(selectedItem.uri, false, true, autoplayIntent);
                                } else {
                                    intent2 = new Intent("com.example.snoringsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.example.snoringsounds.extra.FROM_URI", selectedItem.uri);
                                    intent2.putExtra("com.example.snoringsounds.extra.AUTOPLAY", true);
                                    intent2.putExtra("com.example.snoringsounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent2);
                                }
                                getPlaybackEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        selectedItem = this.playlist.getItem(itemId);
                        if (!(selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream())) {
                            // Group 12 is download without playing; live streams and
                            // non-downloadable items are skipped.
                            if (this.audioCacheService == null) {
                                intent2 = new Intent("com.example.snoringsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.example.snoringsounds.extra.FROM_URI", selectedItem.uri);
                                intent2.putExtra("com.example.snoringsounds.extra.AUTOPLAY", false);
                                startService(intent2);
                            } else {
                                this.audioCacheService.queueDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if (!(this.playlist == null || this.audioCacheService == null)) {
                        selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            AudioCacheService audioCacheService = this.audioCacheService;
                            String str = selectedItem.uri;
                            // Group 13 cancels only items whose cache status is QUEUED or
                            // DOWNLOADING; the cancel goes to FileDownloader with the uri, a
                            // timestamp and the open cache key.
                            if (!(audioCacheService.currentCache == null || str == null || str.length() <= 0)) {
                                CacheItem.CacheStatus status = audioCacheService.currentCache.getStatus(str);
                                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                    intent2 = new Intent("com.example.snoringsounds.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    intent2.putExtra("com.example.snoringsounds.extra.FROM_URI", str);
                                    intent2.putExtra("com.example.snoringsounds.extra.TIMESTAMP", System.currentTimeMillis());
                                    intent2.putExtra("com.example.snoringsounds.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentKey);
                                    audioCacheService.startService(intent2);
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // Group 19 deletes the cached copy, directly when the cache service is
                            // bound and through a DELETE intent otherwise.
                            if (this.audioCacheService == null) {
                                intent2 = new Intent("com.example.snoringsounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.example.snoringsounds.extra.FROM_URI", selectedItem.uri);
                                startService(intent2);
                            } else {
                                this.audioCacheService.deleteItem(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the row.
                case 14:
                case 15:
                    playTrack(itemId);
                    getPlaybackEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop, groups 16 and 17, act only on the row that is current in the
                    // player's playlist, and clear auto-play first.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setPlayWhenLoaded(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setPlayWhenLoaded(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        // Group 18 restarts a track: the current track is seeked to 0 and its
                        // saved progress reset; any other row only has its saved progress reset,
                        // which needs the cache service.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setPlayWhenLoaded(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 6 stores the row's item and opens progress dialog 3, whose onPrepareDialog
                // starts the lookup.
                case 6:
                    if (this.playlist != null) {
                        selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            this.pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Order matters: the cache service is bound before the playlist is built so the sync can start
     * as soon as both exist, and the controls are wired before the playlist, since refreshAdapter
     * needs the RecyclerView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // This bind lasts until onDestroy, unlike the player bind, which follows onStart and
        // onStop.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        setToolbarTitle(R.string.Audio335027_activity_title);
        // The controls are inflated into the stub here, so every lookup of play, pause, prev, next
        // and the indicators below depends on this step.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id, so music_controls can still be found
            // by onToolbarSwatchReady.
            stub.setInflatedId(View.NO_ID);
            // When inflation yields nothing the stub is hidden, and the control lookups below find
            // nothing and skip their listeners.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The button fields may be filled already; the other controls are looked up fresh and only
        // get this activity as listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain the recycler view: refreshAdapter, playTrack and the receivers
        // use recyclerView without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // For example, with package com.norraVo an array entry "Audio335027" matches this class,
        // giving its index; the loop stops at the first match.
        if (this.activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    this.activityIndex = i;
                    break;
                }
            }
        }
        boolean gettingTrackInfo = false;
        // Restores the dialog text, lookup item, title and menu flags; a non-null lookup item
        // marks that a track-info lookup was in progress.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = this.pendingTrackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // Spinner and refresh-menu state come back from the bundle, so a recreation during
            // expansion still shows progress.
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack picks a row to start once the playlist and player are ready; -1 means
        // none.
        intent = getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playOnConnect = false;
        // When the manager is already loading or expanding, no new request is sent; the result
        // arrives by broadcast to PlaylistManagerReceiver.
        if (Audio335027_PlaylistManager.isLoadingOrExpanding(this)) {
            // On first creation the flags are set here; after recreation they already came from
            // the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefresh = this.playlistExpandable;
            }
            // Only expansion shows the spinner; a plain load does not.
            if (Audio335027_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The saved playlist is reused if younger than a day. When a
                // track-info dialog is being restored, a fresh copy is forced with age 0.
                long maxAgeMillis = (this.showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built straight from the four resource arrays with
                // the saved modes and shown at once, without the manager service.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio335027/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio335027_track_files), resources.getStringArray(R.array.Audio335027_track_titles), resources.getStringArray(R.array.Audio335027_track_descriptions), resources.getStringArray(R.array.Audio335027_track_types));
                builder.type = Playlist.Type.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshAdapter();
            }
        }
        // The hardware volume keys control playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is read from the default display, guarded against a null display.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 resolves the colours from the toolbar theme; onToolbarSwatchReady applies them again
        // once a swatch is known.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is track info and 3 is the lookup progress. The platform caches each
     * after creation, which is why removeDialog is called before showing changed content.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            // An indeterminate spinner while track info loads; dialog 3 is opened by the
            // track-info menu entry.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, but only while a task is
                // set; with no task the cancel just dismisses.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share becomes an always-visible action when allowed; the refresh item is kept only when
     * needRefresh is set, and a stored spinner request is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshButton();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument variant completes the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and unbinds the cache service bound in onCreate; the player was already
     * unbound in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        unbindService(this.cacheConnection);
        this.cacheBound = false;
        super.onDestroy();
    }

    /**
     * Shuffle entries return false so the base class also sees them; repeat entries count as
     * handled only with a playlist; the rest of the listed items are handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        String text;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getPlaybackEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                text = "";
                // Share text prefers the player's now-playing text when prepared, then the
                // description of this playlist's current row, then the activity title.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is treated as empty, so it is never shared.
                    if (nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = text;
                    } else {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    // Web items get their uri appended after a space, or alone when there is no
                    // text.
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                    text = nowPlaying;
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    text = describeItem(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Saves the scroll row and player state on each pause, so they are current when the activity
     * returns.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the track-info fields; dialog 3 starts the lookup for
     * pendingTrackInfoItem or removes itself when none is set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section below hides its heading, divider line and text together when its value is
        // null or empty.
        if (id == 2 && this.showingTrackInfo && this.trackInfoView != null) {
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View findViewById = this.trackInfoView.findViewById(R.id.artist_heading);
            View findViewById2 = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (findViewById != null) {
                    findViewById.setVisibility(View.GONE);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            } else {
                if (findViewById != null) {
                    findViewById.setVisibility(View.VISIBLE);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
                    textView2.setVisibility(View.VISIBLE);
                }
            }
            findViewById = this.trackInfoView.findViewById(R.id.album_heading);
            findViewById2 = this.trackInfoView.findViewById(R.id.album_line);
            textView2 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (findViewById != null) {
                    findViewById.setVisibility(View.GONE);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            } else {
                if (findViewById != null) {
                    findViewById.setVisibility(View.VISIBLE);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoAlbum);
                    textView2.setVisibility(View.VISIBLE);
                }
            }
            findViewById = this.trackInfoView.findViewById(R.id.year_heading);
            findViewById2 = this.trackInfoView.findViewById(R.id.year_line);
            textView2 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (findViewById != null) {
                    findViewById.setVisibility(View.GONE);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            } else {
                if (findViewById != null) {
                    findViewById.setVisibility(View.VISIBLE);
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoYear);
                    textView2.setVisibility(View.VISIBLE);
                }
            }
            View findViewById3 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View findViewById4 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (findViewById3 != null) {
                    findViewById3.setVisibility(View.GONE);
                }
                if (findViewById4 != null) {
                    findViewById4.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (findViewById3 != null) {
                    findViewById3.setVisibility(View.VISIBLE);
                }
                if (findViewById4 != null) {
                    findViewById4.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            findViewById3 = this.trackInfoView.findViewById(R.id.description_heading);
            findViewById4 = this.trackInfoView.findViewById(R.id.description_line);
            final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (findViewById3 != null) {
                    findViewById3.setVisibility(View.GONE);
                }
                if (findViewById4 != null) {
                    findViewById4.setVisibility(View.GONE);
                }
                if (textView3 != null) {
                    textView3.setVisibility(View.GONE);
                }
            } else {
                if (findViewById3 != null) {
                    findViewById3.setVisibility(View.VISIBLE);
                }
                if (findViewById4 != null) {
                    findViewById4.setVisibility(View.VISIBLE);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoDescription);
                    textView3.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog lays out the new text;
                        // scrolling before layout would not reach the saved offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id != 3) {
        } else {
            // Without a pending item the progress dialog has nothing to wait for and is removed on
            // the next main-thread turn.
            if (this.pendingTrackInfoItem != null) {
                final AudioItem audioItem = this.pendingTrackInfoItem;
                // Live streams get stream stats from ShoutcastStatsTask when hasTrackChanged is
                // true; otherwise empty stats are shown at once.
                if (audioItem.type.isLiveStream()) {
                    if (hasTrackChanged(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        ShoutcastStatsTask statsTask = new ShoutcastStatsTask(new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(ShoutcastStats shoutcastStats) {
                                showTrackInfo(audioItem, shoutcastStats);
                            }
                        });
                        this.trackInfoTask = statsTask;
                        statsTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastStats.empty());
                } else {
                    // For other items the lookup depends on where the file lives: packaged assets
                    // are read through an asset file descriptor, everything else through a remote
                    // loader.
                    this.pendingTrackInfoItem = audioItem;
                    final TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(ShoutcastStats shoutcastStats) {
                            showTrackInfo(audioItem, shoutcastStats);
                        }
                    };
                    if (audioItem.isAsset()) {
                        TrackInfoLoader trackInfoLoader = new TrackInfoLoader(callback);
                        this.trackInfoTask = trackInfoLoader;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist.folder;
                            // For example, folder "sounds" and uri "rain.mp3" open
                            // "sounds/rain.mp3"; a null or empty folder opens the uri alone.
                            String str = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            trackInfoLoader.execute(getAssets().openFd(str));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoDescription = audioItem.description;
                                        if (callback != null) {
                                            callback.onTrackInfo(ShoutcastStats.empty());
                                        }
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    }
                    RemoteTrackInfoLoader remoteLoader = new RemoteTrackInfoLoader(callback);
                    this.trackInfoTask = remoteLoader;
                    remoteLoader.execute(audioItem.uri);
                }
            } else if (this.uiHandler != null) {
                // Posted so the removal runs after this prepare call returns.
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio entries that match the current shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem findItem2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu2 = findItem.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int i = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                findItem = subMenu2.findItem(i);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from requestPermissionsFor and map to ringtone, notification and
     * alarm; on a grant the stored row is set. Pending values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, from a cancelled
                // request, is treated as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after any outcome, including denial and unknown codes, so a stale row is never
        // reused.
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When an expandable playlist is in use, coming back re-runs expansion if the manager last
     * reported EXPANDED, or reloads the saved copy with a day's limit if it reported SAVED; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistManagerStatus status = Audio335027_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, lookup, title and menu state that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lookup item is saved only while a lookup is pending, so its presence alone tells
        // onCreate a lookup was running.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // key is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player unless a bind is already active or pending, registers the three local
     * receivers once each, then refreshes the controls; the refresh runs before the player
     * connects and so shows the reset state first.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Reads the playback mode preference into playerType on each start.
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        // Both flags are checked because a bind can be requested but not yet connected; binding
        // again would leave one bind without its unbind.
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            Intent intent2 = new Intent("com.norraVo.audio.action.START", null, this, AudioService.class);
            intent2.putExtra("com.norraVo.extra.PLAYER_TYPE", 0);
            bindService(intent2, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null; onStop unregisters it and sets the
        // field back to null, so they pair one to one.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norraVo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norraVo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norraVo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norraVo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norraVo.broadcast.ERROR");
            // Local broadcasts carrying other categories do not match these filters.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.norraVo.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.norraVo.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.norraVo.Audio335027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.norraVo.Audio335027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.norraVo.Audio335027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.norraVo.Audio335027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.norraVo.Audio335027.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Runs even before the player connects; with audioService null this shows the idle state.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds the player, stops blinking and unregisters the receivers started in
     * onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy avoids writing a copy the running save or
        // expansion is about to replace.
        if (this.playlistExpandable && !Audio335027_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling and clearing the field lets the next startCacheSync create a fresh task.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding here pairs with the bind in onStart, also when the player has not connected
        // yet or has disconnected. The cache connection is not unbound in this method.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        resetBlink();
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next refresh finds them again; the blink stop above
        // needs currentTimeView, which is kept.
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner and any stored request are dropped; onRestart or the create path asks again
        // if still needed.
        hideRefreshButton();
    }

    /**
     * A toolbar colour of -1 leaves the controls' background as is; the foreground colour is
     * passed on, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The layout must hold the music_controls stub, the recycler view and contentAdLayout that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService; the
     * handler reads the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.norraVo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norraVo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist-manager results: a loaded or expanded playlist replaces the field, takes
     * the saved modes and is pushed to the player; a missing saved copy starts an expansion; an
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean assignToService = true;
            if ("com.norraVo.Audio335027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, against the old copy. For
                // example, no player gives false, a player without a playlist gives true, and a
                // player on a different playlist gives false.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    assignToService = false;
                }
                // The modes are read before replacing the field and then written onto the loaded
                // copy, so the saved preferences win over whatever the file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio335027_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the direct hand-over below; both set the
                    // player's playlist when the player is on this one.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded copy is saved back right away, so the file keeps the applied
                    // modes.
                    savePlaylist();
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // A refresh follows so the controls reflect the new playlist, and a paused
                    // track on it starts blinking.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // No usable saved copy, so the playlist is rebuilt from resources.
            if ("com.norraVo.Audio335027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a load, but not saved again here, since the expand request already
            // asked the manager to save, and the refresh spinner is removed.
            if ("com.norraVo.Audio335027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    assignToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio335027_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshButton();
                return;
            }
            // In effect only ERROR reaches the status check; SAVED and unknown actions do nothing.
            if (!"com.norraVo.Audio335027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norraVo.Audio335027.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistManagerStatus.valueOf throws for a status name it does not know; only
                // ERROR_EXPANDING hides the spinner.
                String status = intent.getStringExtra("com.norraVo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistManagerStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its handler ignores every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts; everything is skipped unless the player is on
     * this playlist, so another playlist's events never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // AudioService.State.valueOf throws when the STATE extra is missing or names no state,
            // so the service must always send a valid name.
            if ("com.norraVo.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norraVo.extra.STATE");
                intent.getIntExtra("com.norraVo.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and zero time; Stopped resets the bar and
                // blanks a real title; Playing does a full refresh, which starts the poller;
                // Paused shows play and blinks.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A stopped track's title is blanked rather than set to no_track, and only
                        // when a real title was showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek positions from the service update the bar and label directly, without asking
            // the player again.
            if ("com.norraVo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.norraVo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            // Empty text shows no_track; non-empty text is blanked when the player is stopped and
            // a real title was showing, so a stopped screen does not show a new title.
            if ("com.norraVo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.norraVo.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is matched by the filter but changes nothing here; only ERROR shows
            // its message, when present, in the title.
            if (!"com.norraVo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.norraVo.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.norraVo.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on storage and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; every read of the playlist and services goes
         * through it from the worker thread.
         */
        Audio335027 activity;

        /**
         * Runs off the main thread and returns a Boolean telling whether any cache state was
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still counts, since only the presence of the cached files is
                // checked.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean autoDownload = AutoDownload.isEnabled();
                // With a player present the loop also matches the player's current item; without
                // one only the file checks in the else branch run.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the player is on another playlist the empty item is used as current, so
                    // no row is treated as playing.
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent;
                            // Uris are normalized and compared ignoring case; a missing uri on
                            // either side means the row is not current.
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A row flagged downloaded whose file cannot be found is unpinned;
                                // one marked DOWNLOADED but not flagged is pinned when its file
                                // exists and reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download on, QUEUED rows are queued again, skipping
                                // live streams and non-downloadable items.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the live player state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves it as it
                            // is.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // The Boolean is unboxed here; doInBackground returns false unless it edits some cache
            // state.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
