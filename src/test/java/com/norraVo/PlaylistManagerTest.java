/*
 * Follows the playlist through Audio335027_PlaylistManager. It checks which broadcasts the manager
 * sends when the activity starts, stops or restarts and when Refresh is chosen, and how the age of
 * the saved JSON file decides between loading and rebuilding. It also covers how a running load
 * and queued work are cancelled, how bad requests are reported, and that Playlist.Loader brings a
 * playlist back intact from a file. The @Before receiver appends each broadcast to got, and tests
 * compare that list after host.settle() lets the service finish.
 */
package com.norraVo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist's way through Audio335027_PlaylistManager and its file, as the app takes it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Common prefix of the manager's action and broadcast names.
     */
    private static final String P = "com.norraVo.Audio335027.PlaylistManager.";
    private static final long HOUR = 3600000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file the manager loads from and saves to, in the app's files directory.
     */
    private final File file = new File(app.getFilesDir(), "Audio335027_playlist.json");
    private final ServiceHost host = new ServiceHost(app);
    /** The manager's broadcasts: the name after "broadcast.", then the status extra if any. */
    private final List<String> got = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(P + "broadcast.ERROR");
        for (String s : new String[]{"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(P + "broadcast.PLAYLIST_" + s);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio335027_PlaylistManager.EXTRA_STATUS);
                // Cuts off the prefix plus the 10 characters of "broadcast.". That leaves, for
                // example, "PLAYLIST_NOT_LOADED NOT_FOUND" when a status extra is attached.
                got.add(intent.getAction().substring(P.length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylist() {
        // With no saved file the load reports NOT_FOUND. The manager then builds the three-track
        // playlist itself and saves it, so the file exists afterwards.
        ActivityController<Audio335027> c = host.launch();
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertEquals(3, rows(c));
        assertTrue(file.exists());
    }

    @Test
    public void nextStartLoadsAFileYoungerThanADayAndExpandsAnOlderOne() throws Exception {
        // A one-track file saved 23 hours ago is loaded as it is and shows one row.
        saveRainAlone();
        age(23 * HOUR);
        ActivityController<Audio335027> c = host.launch();
        assertEquals("PLAYLIST_LOADED", got.get(0));
        assertEquals(1, rows(c));
        // The old screen is stopped and settled before aging, since a stop saves the file again
        // and would reset savedAt.
        c.pause().stop().destroy();
        host.settle();
        age(25 * HOUR);
        got.clear();
        c = host.launch();
        // At 25 hours the file counts as stale, so the stale limit lies between 23 and 25 hours
        // and the three-track list is rebuilt.
        assertEquals("PLAYLIST_NOT_LOADED STALE", got.get(0));
        assertEquals(3, rows(c));
    }

    @Test
    public void refreshShowsBusyWhileThePlaylistIsExpandedAgain() throws Exception {
        saveRainAlone();
        ActivityController<Audio335027> c = host.launch();
        Audio335027 activity = c.get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // A Refresh that ends after the screen stopped hands the playing service the rebuilt tracks.
        activity.onPlaylistItemSelected(0);
        activity.onOptionsItemSelected(refresh);
        c.pause().stop();
        host.settle();
        // The loaded file held one track, so a size of 3 shows the refreshed list reached the
        // playing service after the screen stopped.
        assertEquals(3, host.get(AudioService.class).getPlaylist().size());
        c.restart();
        host.settle();
        got.clear();
        // While the rebuild is pending, the Refresh item shows a ProgressBar as its action view.
        // After settling, the manager reports EXPANDED then SAVED and the action view is cleared.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.settle();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertNull(refresh.getActionView());
    }

    @Test
    public void stopSavesAndRestartTakesUpTheSavedOrExpandedPlaylist() throws Exception {
        ActivityController<Audio335027> c = host.launch();
        // The file is aged two days before the stop. A restart still loads rather than calling the
        // file stale, so the stop-time save wrote a fresh savedAt.
        age(48 * HOUR);
        got.clear();
        c.pause().stop();
        host.settle();
        assertEquals(asList("PLAYLIST_SAVED"), got);
        c.restart();
        host.settle();
        assertEquals("PLAYLIST_LOADED", got.get(1));
        c.stop();
        host.settle();
        // Storing the status EXPANDED in the manager's own preferences makes the next restart
        // rebuild and save again instead of loading.
        app.getSharedPreferences("com.example.snoringsounds.Audio335027.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDED").commit();
        got.clear();
        c.restart();
        host.settle();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
    }

    @Test
    public void cancelStopsTheRunningLoadAndTheQueuedExpansion() throws Exception {
        // The load reads a named pipe, so it waits until the test lets it end.
        File pipe = new File(app.getFilesDir(), "slow.json");
        // mkfifo needs a Unix-like host. Opening a named pipe for reading blocks until a writer
        // opens it, which keeps the load running.
        pipe.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // A current playlist is set so that EXPAND is queued with one present.
        Audio335027_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).build());
        app.startService(request("LOAD").putExtra(Audio335027_PlaylistManager.EXTRA_FILENAME, pipe.getName()));
        app.startService(request("EXPAND"));
        host.settle();
        // Cancel reports both the running load and the queued expansion as cancelled.
        app.startService(request("CANCEL"));
        host.settle();
        // Opening the pipe for writing and closing it lets the blocked load return. The list then
        // ends with ERROR_EXPANDING, the status the manager also keeps.
        new RandomAccessFile(pipe, "rw").close();
        host.settle();
        assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING", "ERROR ERROR_EXPANDING"), got);
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, Audio335027_PlaylistManager.getStatus(app));
    }

    @Test
    public void missingFileNameOrPlaylistAndBadFileAreReported() throws Exception {
        // LOAD without EXTRA_FILENAME reports ERROR_LOADING, and SAVE of this empty built playlist
        // reports ERROR_SAVING.
        Audio335027_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).build());
        app.startService(request("LOAD"));
        app.startService(request("SAVE"));
        host.settle();
        // With no current playlist, EXPAND reports ERROR_EXPANDING. A file cut off inside its JSON
        // makes LOAD send PLAYLIST_NOT_LOADED with ERROR_LOADING rather than an ERROR broadcast.
        Audio335027_PlaylistManager.setCurrentPlaylist(null);
        app.startService(request("EXPAND"));
        Files.write(file.toPath(), "{\"savedAt\":".getBytes(UTF_8));
        app.startService(request("LOAD").putExtra(Audio335027_PlaylistManager.EXTRA_FILENAME, file.getName()));
        host.settle();
        assertEquals(asList("ERROR ERROR_LOADING", "ERROR ERROR_SAVING", "ERROR ERROR_EXPANDING",
                "PLAYLIST_NOT_LOADED ERROR_LOADING"), got);
    }

    @Test
    public void fileKeepsThePlaylist() throws Exception {
        // The second item is a live stream and is made current. After a save and load, the items,
        // current item type, shuffle order, repeat mode and a savedAt within a minute of now all
        // come back.
        Playlist.Builder b = new Playlist.Builder(app);
        b.id = "x";
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        b.setTracks(new String[]{"rain.wav", "http://h/s"}, new String[]{"Rain", "S"}, new String[]{"d", ""},
                new String[]{"track", "live_stream"});
        Playlist p = b.build();
        p.setCurrentIndex(1);
        p.getItem(0).artist = "A";
        new Playlist.Loader(p).save(app, "f");
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(app, "f");
        Playlist q = new Playlist(loader, app);
        assertEquals(p.items, q.items);
        assertEquals(AudioItem.Type.LIVE_STREAM, q.getCurrentItem().type);
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertTrue(Math.abs(System.currentTimeMillis() - loader.savedAtMillis) < 60000);
        // isSameAs holds between the saved playlist and its reloaded copy, but not against a
        // playlist built with a different id.
        assertTrue(q.isSameAs(p));
        b.id = "y";
        assertFalse(b.build().isSameAs(p));
    }

    private Intent request(String action) {
        return new Intent(P + "action." + action, null, app, Audio335027_PlaylistManager.class);
    }

    /**
     * Saves a one-track playlist into the manager's file, so a launch that loads it shows one row
     * instead of three.
     */
    private void saveRainAlone() throws Exception {
        Playlist.Builder b = new Playlist.Builder(app);
        b.id = "Audio335027/playlist_0";
        b.setTracks(new String[]{"rain.wav"}, new String[]{"Rain"}, new String[0], new String[0]);
        new Playlist.Loader(b.build()).save(app, file.getName());
    }

    private static int rows(ActivityController<Audio335027> c) {
        return ((RecyclerView) c.get().findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /** Makes the playlist file look saved the given time ago. */
    private void age(long millis) throws Exception {
        // Rewrites only savedAt and keeps the rest of the saved JSON as it was.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        json.put("savedAt", System.currentTimeMillis() - millis);
        Files.write(file.toPath(), json.toString().getBytes(UTF_8));
    }
}
