/*
 * An IntentService that loads, expands and saves Playlist objects on its worker thread, one intent
 * at a time, and reports each outcome through local broadcasts whose actions share ACTION_PREFIX.
 * The single current playlist sits in a static field, so expand and save act on whatever a prior
 * load or expand stored there. Each status change goes through setStatus, which writes both a
 * volatile field and shared preferences, letting the static helpers report progress to other
 * components even after the service stops. Cancellation arrives through onStartCommand on the main
 * thread and sets flags the worker checks after each step.
 */
package com.norraVo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio335027_PlaylistManager extends IntentService {
    /**
     * Assigned in the static block below, which also derives the cancel action and every broadcast
     * action from this prefix.
     */
    private static final String ACTION_PREFIX;
    private static final String ACTION_CANCEL;
    private static final String ACTION_EXPAND = "com.norraVo.Audio335027.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.norraVo.Audio335027.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.norraVo.Audio335027.PlaylistManager.action.SAVE";
    private static final String PREFS_NAME = "com.example.snoringsounds.Audio335027.PlaylistManager";

    /**
     * Extras use a different prefix from the actions and broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.norraVo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norraVo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.norraVo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norraVo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.norraVo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norraVo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.norraVo.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.norraVo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.norraVo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String BROADCAST_PLAYLIST_LOADED;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String BROADCAST_PLAYLIST_EXPANDED;
    private static final String BROADCAST_PLAYLIST_SAVED;
    private static final String BROADCAST_ERROR;
    private static final String STATUS = "STATUS";
	/**
	 * Equals 86,400,000 ms; used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000; // 24 hours

    /**
     * Static, so it is shared by every instance and outlives the service between intents.
     */
    private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
     * reads and writes these fields.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Once set, this stays true for the rest of this instance's life; no code resets it.
     */
    private volatile boolean cancelled = false;
    
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;

    public Audio335027_PlaylistManager() {
        super("Audio335027_PlaylistManager");
    }

	/**
	 * Creates an intent to load a playlist using this IntentService.
	 *
	 * @param context  the current Context on which to create the intent
	 * @return an intent to be passed to startService() to load a playlist
	 */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio335027_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in handleLoad, whose test accepts any age when maxAgeMillis
        // is not positive.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);    // Accept the saved playlist regardless of age.
        return i;
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist handleLoad(String filename, long maxAgeMillis) {
        Playlist retVal = null;
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while the load
        // runs.
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without touching the status, leaving the
                // LOADING set by onHandleIntent.
                if (!loader.isCancelled() && loader.state != Playlist.Loader.State.FAILED) {
                    // For example, with the default 86,400,000 ms limit, a playlist saved two
                    // hours earlier has age 7,200,000 and is accepted; a negative age is reported
                    // STALE.
                    long ageMillis = now - loader.savedAtMillis;
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        retVal = new Playlist(loader, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(retVal);
                    }
                    else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return retVal;
    }

    /**
     * Expands the current playlist from four string-array resources named by id extras, then
     * publishes the result and optionally saves it.
     */
    private void handleExpand(Intent intent) {
        setStatus(PlaylistManagerStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        Playlist p = getCurrentPlaylist();
        if (p == null) {
            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        String playlistId = p.id;

        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(Audio335027_PlaylistManager.EXTRA_FILENAME);
        // Saving needs both the flag and a filename; an empty filename turns saving off, while a
        // null one reaches savePlaylist and ends in ERROR_SAVING.
        boolean saveAfterExpanding = !("".equals(filename)) &&
            intent.getBooleanExtra(Audio335027_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

        if (cancelled) {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, p.id);
        }
        else if (p != null) {
            Resources r = getResources();
            if (r != null) {
                expander = new Playlist.Expander(playlistId, p.name);
                if (expander != null) {
                    final String[] files = r.getStringArray(filesResId);
                    final String[] titles = r.getStringArray(titlesResId);
                    final String[] descriptions = r.getStringArray(descriptionsResId);
                    final String[] trackTypes = r.getStringArray(trackTypesResId);
                    // Copies the playlist's metadata onto the expander so the expanded playlist
                    // keeps its base folder, author, genre and artwork.
                    expander.baseFolder = p.baseFolder;
                    expander.author = p.author;
                    expander.genre = p.genre;
                    expander.artwork = p.artwork;
                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                }
            }
        }
        // If cancel() was called, the Expander task would be cancelled,
        // so, just to be explicit, check again here:
        if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null) {
            // Order: set status, tell AudioService, replace the current playlist, broadcast its
            // id, then save the expanded playlist if asked.
            setStatus(PlaylistManagerStatus.EXPANDED);

            // Let AudioService know that the playlist changed.
            AudioService.onPlaylistChanged(expandedPlaylist);

            // Broadcast the expanded playlist.
            if (expandedPlaylist != null) {
                Intent bi = new Intent();
                bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                Audio335027_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                bi.putExtra(Audio335027_PlaylistManager.EXTRA_PLAYLIST_ID,
                    expandedPlaylist.id);
                broadcastManager.sendBroadcast(bi);
            }

            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }
        }
        else {
            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    private void handleSave(Intent intent) {
        setStatus(PlaylistManagerStatus.SAVING);
        // Saves whatever playlist is current when this intent reaches the worker, not when it was
        // sent.
        Playlist playlist = Audio335027_PlaylistManager.getCurrentPlaylist();
        String filename = intent.getStringExtra(Audio335027_PlaylistManager.EXTRA_FILENAME);
        savePlaylist(playlist, filename);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or an absent or empty filename fails at once, and the broadcast
        // carries the filename, which may be null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistManagerStatus.SAVING);
            // Stored in the loader field too; onDestroy leaves the loader alone while the status
            // is SAVING, so only loads are cancelled there.
            loader = new Playlist.Loader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistManagerStatus.SAVED);

                    Intent bi = new Intent();
                    bi.setAction(BROADCAST_PLAYLIST_SAVED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra(Audio335027_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bi);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistManagerStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String name, PlaylistManagerStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(name, status.name());
                // The synchronous write means a getStatus call right after sees the new value.
                prefsEditor.commit(); // Not asynchronous
            }
        }
    }

    /**
     * The error broadcast carries the current status name as the reason, and adds filename and
     * playlist id only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bi.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bi);
    }

    /*
     * Static API
     */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio335027_PlaylistManager.currentPlaylist = playlist;
    }

	/**
	 * Returns the last status saved in the shared preferences.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper context) {
		PlaylistManagerStatus defaultStatus = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistManagerStatus retval = defaultStatus;
		// An absent key yields UNKNOWN; a stored value must match an enum constant name for
		// valueOf to succeed.
		if (prefs != null && prefs.contains(STATUS)) {
			retval = PlaylistManagerStatus.valueOf(prefs.getString(STATUS, defaultStatus.name()));
		}
		return retval;
	}

    /**
     * Returns the prefix shared by the actions and broadcasts of this class.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

	static boolean isExpanding(ContextWrapper context) {
		// These read the persisted status, so they reflect the last setStatus call of any
		// instance, including one already stopped.
		return (getStatus(context) == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return (status == PlaylistManagerStatus.LOADING) ||
            (status == PlaylistManagerStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return (status == PlaylistManagerStatus.SAVING) ||
            (status == PlaylistManagerStatus.EXPANDING);
    }

    /*
     * Static initializers, getters
     */

    static {
        // The prefix has to be assigned first because every following constant concatenates it.
        ACTION_PREFIX = "com.norraVo.Audio335027.PlaylistManager.";
        BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    }

    /*
     * Lifecycle
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so the broadcast paths can use it without a null
        // check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * Cancel any Loader and Expander tasks when this Service is destroyed.
     */
	@Override
	public void onDestroy() {
        if ((this.status != PlaylistManagerStatus.SAVING) && (this.loader != null) &&
                (this.loader.state == Playlist.Loader.State.PENDING ||
                 this.loader.state == Playlist.Loader.State.RUNNING)) {
            this.loader.state = Playlist.Loader.State.CANCELLED;
        }
        if ((this.expander != null) &&
                (this.expander.state == Playlist.Expander.State.PENDING ||
                 this.expander.state == Playlist.Expander.State.RUNNING)) {
            this.expander.cancel();
        }
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent, which is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra(Audio335027_PlaylistManager.EXTRA_FILENAME);
                // Falls back to the 24-hour default when the extra is absent; createLoadIntent
                // always sets 0.
                long maxAgeMillis = intent.getLongExtra(Audio335027_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                	DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = handleLoad(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel that arrived during
                    // the load wins even if a playlist was built.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent bi = new Intent();
                            bi.setAction(BROADCAST_PLAYLIST_LOADED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, so receivers
                            // calling getCurrentPlaylist see it.
                            Audio335027_PlaylistManager.setCurrentPlaylist(playlist);
                            bi.putExtra(Audio335027_PlaylistManager.EXTRA_FILENAME, filename);
                            bi.putExtra(Audio335027_PlaylistManager.EXTRA_PLAYLIST_ID,
                                playlist.id);
                            broadcastManager.sendBroadcast(bi);
                        }
                    }
                    else {
                        // Reached for stale, missing, unreadable or failed loads; the status extra
                        // tells receivers which.
                        Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        bi.putExtra(EXTRA_STATUS, status.name());
                        bi.putExtra(Audio335027_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bi);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                handleExpand(intent);
            }
            else if (ACTION_SAVE.equals(action)) {
                handleSave(intent);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is busy rather than waiting its turn.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.Loader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service triggers onDestroy, which cancels any pending or running tasks
            // again.
            stopSelf();
        }
        // The superclass queues every intent, the cancel one included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
