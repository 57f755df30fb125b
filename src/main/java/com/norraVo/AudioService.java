/*
 * Runs one MediaPlayer at a time, and play() releases the old one before building the next. The
 * state it keeps (state, playlist, currentItem, player) is changed from onStartCommand, the
 * player's callbacks and takeUp. takeUp is reached through the static running reference, which
 * onCreate sets and onDestroy clears, and through a post to the main looper. Each track goes
 * through play(), which sets Preparing and calls prepareAsync; onPrepared seeks and starts it;
 * onCompletion asks the playlist for the next track. Every state change goes through setState,
 * which mirrors it into playlist.playerState and broadcasts it, and failures end in fail().
 */
package com.norraVo;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: a track in the assets from its file descriptor, a
 * web URL from the web. Clients bind it for its state and start it with the play, pause, stop,
 * previous and next actions; it tells them what changed by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused count as
     * prepared, so position, duration and seeking answer only then.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    static final String ACTION_START = "com.norraVo.audio.action.START";
    static final String ACTION_PLAY = "com.norraVo.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.norraVo.audio.action.PAUSE";
    static final String ACTION_STOP = "com.norraVo.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.norraVo.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.norraVo.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.norraVo.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.norraVo.extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = "com.norraVo.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.norraVo.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.norraVo.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.norraVo.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.norraVo.broadcast.ERROR";
    static final String EXTRA_STATE = "com.norraVo.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.norraVo.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.norraVo.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.norraVo.extra.ERROR_MESSAGE";

    /** The service while it runs, for the playlist manager's news. */
    private static AudioService running;

    /** Where the next track starts, in milliseconds; taken once it has started. */
    int startPosition;
    /**
     * Set when a PLAY request arrives with no playlist and the load intent was sent; takeUp clears
     * it and plays trackWhenLoaded, which is the request's index as given, -1 when it had none.
     */
    private boolean playWhenLoaded;
    private int trackWhenLoaded;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;

    /** The playlist manager loaded a playlist: a running service takes it up. */
    static void onPlaylistLoaded(Playlist playlist) {
        post(playlist);
    }

    /** The playlist manager rebuilt a playlist: a running service takes it up. */
    static void onPlaylistChanged(Playlist playlist) {
        post(playlist);
    }

    private static void post(final Playlist playlist) {
        // takeUp runs on the main thread, and running is read when the post runs rather than when
        // it was made, so a service destroyed in between is skipped.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (running != null && playlist != null) {
                running.takeUp(playlist);
            }
        });
    }

    /**
     * Puts a new copy of the playlist being played in its place, on the same track, or installs the
     * playlist that a play request waited for and plays it.
     */
    private void takeUp(Playlist newPlaylist) {
        // A playlist arriving while none is installed and no play is waiting is ignored, as is one
        // for which isSameAs is false.
        if (playlist == null && playWhenLoaded) {
            playWhenLoaded = false;
            playlist = newPlaylist;
            play(trackWhenLoaded);
        } else if (playlist != null && playlist.isSameAs(newPlaylist)) {
            // It looks first for an entry equal in every field, then for one with the same uri
            // ignoring case, so a track whose title changed is still found; with neither the index
            // stays -1.
            int index = -1;
            if (currentItem != null) {
                for (int i = 0; i < newPlaylist.size() && index == -1; i++) {
                    if (currentItem.equals(newPlaylist.getItem(i))) {
                        index = i;
                    }
                }
                for (int i = 0; i < newPlaylist.size() && index == -1; i++) {
                    if (currentItem.uri != null && currentItem.uri.equalsIgnoreCase(newPlaylist.getItemUri(i))) {
                        index = i;
                    }
                }
            }
            // Repeat, shuffle and player state are carried over so the swap to the new copy does
            // not reset them; the player keeps playing undisturbed.
            newPlaylist.setCurrentIndex(index);
            newPlaylist.repeatMode = playlist.repeatMode;
            newPlaylist.shuffleMode = playlist.shuffleMode;
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
    }

    State getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only replaces the playlist; the current track and player are left as they are.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    void setPlayWhenLoaded(boolean playWhenLoaded) {
        this.playWhenLoaded = playWhenLoaded;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /** The play position in milliseconds, or -1 when no track is ready. */
    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when no track is ready. */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /** Whether a track is ready: playing or paused. */
    boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /** Whether the track comes from the web as it plays. */
    boolean isStreaming() {
        return currentItem != null && currentItem.isWebUrl();
    }

    String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Ignored while stopped or preparing; a seek also broadcasts the new position so listeners can
     * update.
     */
    void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the reference only if it still points to this instance.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (playlist == null) {
                // Plays once the playlist manager has loaded the playlist, when the request says how.
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the request is dropped; a cancelled one is reported as an
                // error.
                if (load != null) {
                    try {
                        load.send();
                        playWhenLoaded = true;
                        trackWhenLoaded = index;
                    } catch (PendingIntent.CanceledException e) {
                        fail(getString(R.string.error_no_playlist));
                    }
                }
            } else if (state == State.Paused && (index < 0 || currentItem.equals(playlist.getItem(index)))) {
                player.start();
                setState(State.Playing);
            } else {
                // With no index it replays the current track, or the first when the current index
                // is -1.
                play(index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            releasePlayer();
            setState(State.Stopped);
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Previous and next play only when the playlist reports that it moved; otherwise the
            // current track goes on.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it, so onStartCommand never sees a
        // redelivered request.
        return START_NOT_STICKY;
    }

    /** Starts preparing the playlist's track at index; it plays once it is ready. */
    private void play(int index) {
        // Releasing first keeps a single player, and the index is set before the item is read so
        // the playlist's current index matches what is played.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // An index that gives no item stops playback without an error broadcast.
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        currentItem = item;
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder: folder "sounds" and uri
                // "rain.mp3" give "sounds/rain.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                // The descriptor is closed once setDataSource returns; the player has its own copy
                // by then.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast before prepareAsync, so it always comes before the Playing
            // from onPrepared.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.error_playing, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition applies to one track only and is reset so later tracks start at zero.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // An end of track advances with the COMPLETED reason; when the playlist has no next track
        // the player is released and Stopped is broadcast.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            releasePlayer();
            setState(State.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and move on to the next track.
        return true;
    }

    /**
     * Listeners get Stopped first, then the error message.
     */
    private void fail(String message) {
        releasePlayer();
        setState(State.Stopped);
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Broadcasts even when the state is unchanged, so clients hear each transition the code makes.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LocalBroadcastManager matches categories, so receivers must list the default category in
     * their filters to get these broadcasts.
     */
    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
