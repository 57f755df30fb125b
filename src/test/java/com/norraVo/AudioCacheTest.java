/*
 * Drives AudioCacheService through the activity's context menu, its intents and its own methods,
 * against an HttpServer on 127.0.0.1. It checks item states, files, the download notification,
 * local broadcasts and the saved cache file. setUp starts the server and records ALREADY_IN_CACHE
 * and DELETED broadcasts in heard. launch() writes a saved playlist of served URLs, starts the
 * activity through ServiceHost and keeps the service it created. The release latch holds every
 * "slow" response halfway until a test counts it down. The last test uses AudioCacheMap on its
 * own.
 */
package com.norraVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.norraVo.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache's jobs, run against files served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Action, extra and broadcast names are built from this prefix, so the strings must match what
     * the service sends and reads.
     */
    private static final String P = "com.example.snoringsounds.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost(app);
    /**
     * A count of 1 means one countDown frees every held response at once; further countDowns do
     * nothing.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Broadcasts are kept in arrival order; tests read heard.get(0), so the expected broadcast
     * must be the first one that matches.
     */
    private final List<Intent> heard = new ArrayList<>();
    private HttpServer server;
    private String base;
    private ActivityController<Audio335027> controller;
    private AudioCacheService cache;

    /** Serves 8000 bytes of audio; .html as a web page, "err" with status 500, "slow" held after half. */
    @Before
    public void setUp() throws Exception {
        // registerCache is static, so its state outlives a single test; this name is set to null
        // here and again in tearDown.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String name = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The whole path is searched, so any name containing "err" gets status 500. Every
            // response declares 8000 bytes, and names ending in .html are sent as text/html.
            ex.sendResponseHeaders(name.contains("err") ? 500 : 200, 8000);
            try (OutputStream out = ex.getResponseBody()) {
                // The flush puts the first half on the wire before the wait, so the client can
                // report 4000 bytes of progress while the response is held. The await's 10-second
                // limit ends a handler that is never released.
                out.write(new byte[4000]);
                out.flush();
                if (name.contains("slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[4000]);
            } catch (Exception e) {
                // the client has gone
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // An intent's categories must all appear in the filter, so DEFAULT is listed in case the
        // service's broadcasts carry it.
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Counting down before stopping frees handler threads still blocked in await; stop(0) does
        // not wait for open exchanges.
        release.countDown();
        server.stop(0);
    }

    private void write(String file, String text) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any file of the same name.
        try (OutputStream out = app.openFileOutput(file, 0)) {
            out.write(text.getBytes());
        }
    }

    private static String entry(String url, String status) {
        // The JSON of one saved cache entry, marked downloaded with the given status.
        return "{\"url\":\"" + url + "\",\"downloaded\":true,\"status\":\"" + status + "\",\"filePath\":\"/x\",\"progress\":0}";
    }

    /** Launches the app on a saved playlist of the served files. */
    private void launch(String... names) throws Exception {
        StringBuilder items = new StringBuilder();
        for (String name : names) {
            // A comma goes in only after the first item, so the list stays valid JSON for zero
            // names too.
            items.append(items.length() > 0 ? "," : "").append("{\"uri\":\"").append(base).append(name).append("\",\"type\":\"TRACK\"}");
        }
        // The playlist is written before launch so the activity finds it on start. Each item's uri
        // is base plus the name, which is also the key item() looks up.
        write("Audio335027_playlist.json", "{\"id\":\"Audio335027/playlist_0\",\"type\":\"AUTOMATIC\",\"source\":\"RESOURCES\","
                + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"lastUpdated\":1,\"savedAt\":"
                + System.currentTimeMillis() + ",\"items\":[" + items + "]}");
        controller = host.launch();
        cache = host.get(AudioCacheService.class);
    }

    /** Chooses a track's context-menu entry of the group. */
    private void select(int group, int track) {
        // The menu item's id is the track's index in the playlist, and its group picks the action.
        // These tests use 12 to start a download, 13 to cancel one and 19 to delete.
        RoboMenuItem menuItem = new RoboMenuItem(track);
        menuItem.setGroupId(group);
        controller.get().onContextItemSelected(menuItem);
        host.settle();
    }

    private CacheItem item(String name) {
        return cache.getItem(base + name);
    }

    /** Waits until the held download has shown its first half in the notification. */
    private Notification awaitHalf() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification n = null;
        // Settles up to 50 times until the notification exists and shows nonzero progress. After
        // that it returns what it has, possibly null or still at 0.
        for (int i = 0; i < 50 && (n == null || n.extras.getInt(Notification.EXTRA_PROGRESS) == 0); i++) {
            host.settle();
            n = shadowOf(manager).getNotification(R.id.audio_download_notification);
        }
        return n;
    }

    @Test
    public void downloadLandsShowsProgressAndSavesCache() throws Exception {
        launch("slow.mp3");
        select(12, 0);
        Notification n = awaitHalf();
        // 4000 of 8000 is exactly the half the server sent before holding the response.
        assertEquals(4000, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(8000, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheStatus.DOWNLOADING, item("slow.mp3").status);
        release.countDown();
        host.settle();
        CacheItem done = item("slow.mp3");
        File file = new File(done.filePath);
        assertTrue(done.downloaded);
        assertEquals(CacheStatus.DOWNLOADED, done.status);
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertEquals(8000, file.length());
        // Reads the cache file back from storage, so this checks what was saved rather than the
        // service's memory.
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isDownloaded(base + "slow.mp3"));
        // Asking again for a downloaded track gives ALREADY_IN_CACHE with the existing file's
        // path. It is the first broadcast heard, since the download itself sent none that the
        // filter matches.
        select(12, 0);
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", heard.get(0).getAction());
        assertEquals(done.filePath, heard.get(0).getStringExtra(P + "extra.TO_PATH"));
        // The service has left the foreground once nothing is downloading.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndResetsItem() throws Exception {
        launch("a.mp3");
        select(12, 0);
        File file = new File(item("a.mp3").filePath);
        assertTrue(file.exists());
        select(19, 0);
        assertFalse(file.exists());
        assertFalse(item("a.mp3").downloaded);
        assertEquals(CacheStatus.READY, item("a.mp3").status);
        assertEquals(P + "AudioCache.broadcast.DELETED", heard.get(0).getAction());
        assertEquals(base + "a.mp3", heard.get(0).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void refusedTypeServerErrorAndCancelLeaveMatchingStates() throws Exception {
        launch("page.html", "err.mp3", "slow.mp3");
        select(12, 0);
        select(12, 1);
        select(12, 2);
        awaitHalf();
        // Cancels the held third track while it is halfway. Releasing afterwards lets the server
        // finish its write to a client that has gone.
        select(13, 2);
        release.countDown();
        host.settle();
        assertEquals(CacheStatus.ERROR, item("page.html").status);
        assertEquals(CacheStatus.ERROR, item("err.mp3").status);
        assertEquals(CacheStatus.CANCELLED, item("slow.mp3").status);
        for (String name : new String[]{"page.html", "err.mp3", "slow.mp3"}) {
            // None of the three may be marked downloaded or leave a file at its item's path,
            // whatever the way it failed.
            assertFalse(item(name).downloaded || new File(item(name).filePath).exists());
        }
    }

    @Test
    public void savedCacheComesBackAfterServiceIsRecreated() throws Exception {
        launch();
        // Progress 1500 and PAUSED are set directly. The cache is saved, the service destroyed and
        // the registration cleared, so the values checked below can come back only from the file.
        cache.setItemStateWithProgress(base + "a.mp3", 1500, CacheStatus.PAUSED);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        host.settle();
        cache.onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        ServiceHost again = new ServiceHost(app); // its first intent creates a new AudioCacheService
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        again.settle();
        CacheItem loaded = AudioCacheService.getRegisteredCache("audio_cache.dat").getItem(base + "a.mp3");
        assertEquals(CacheStatus.PAUSED, loaded.status);
        assertEquals(1500, loaded.progress);
    }

    @Test
    public void bindingMovesToAudioCacheAndMergesOldCacheOnce() throws Exception {
        // The current cache file and a file under the old name each hold one entry. After launch,
        // both entries are in the current cache and the old file is gone.
        write("audio_cache.dat", "[" + entry("http://h/kept", "DOWNLOADED") + "]");
        write("Audio335027_cache.dat", "[" + entry("http://h/old", "DOWNLOADED") + "]");
        launch();
        assertEquals("audio_cache.dat", cache.currentKey);
        assertTrue(cache.isDownloaded("http://h/kept"));
        assertTrue(cache.isDownloaded("http://h/old"));
        assertFalse(app.getFileStreamPath("Audio335027_cache.dat").exists());
        // The old name is recorded as not found, so a file written later under it is not merged on
        // the next launch, as the last two lines check.
        assertTrue(AudioCacheService.wasNotFound(app, "Audio335027_cache.dat"));
        write("Audio335027_cache.dat", "[" + entry("http://h/again", "DOWNLOADED") + "]");
        host.launch();
        assertFalse(cache.isCached("http://h/again"));
    }

    @Test
    public void cacheSyncMatchesFilesOnStorage() throws Exception {
        // Marks external storage as mounted before launch, so the cache directory can be created
        // and checked.
        ShadowEnvironment.setExternalStorageState("mounted");
        launch("kept", "gone", "found", "lost");
        File dir = new File(cache.getCacheDirectory());
        dir.mkdirs();
        String[] names = {"kept", "gone", "found", "lost"};
        // kept has a file and is pinned, gone is pinned without a file, found has a file and is
        // not pinned, and lost has neither. The expected result: kept and found stay downloaded,
        // gone keeps its entry but is not downloaded, and lost is reset to NONE.
        for (int i = 0; i < 4; i++) {
            File file = new File(dir, names[i]);
            if (i % 2 == 0) {
                file.createNewFile();
            }
            cache.currentCache.setItemPath(base + names[i], file.getPath());
            cache.setItemState(base + names[i], CacheStatus.DOWNLOADED);
            cache.setItemPinned(base + names[i], i < 2);
        }
        // The sync is triggered by stopping the activity and then restarting and resuming it, with
        // a settle after each step.
        controller.pause().stop();
        host.settle();
        controller.restart().resume();
        host.settle();
        assertTrue(item("kept").downloaded);
        assertFalse(item("gone").downloaded);
        assertTrue(item("found").downloaded);
        assertEquals(CacheStatus.NONE, item("lost").status);
    }

    @Test
    public void downloadForAnotherCacheIsMarkedInThatCache() throws Exception {
        launch("slow.mp3");
        select(12, 0);
        awaitHalf();
        // The service switches to another cache while the download is held. The finished download
        // must then be recorded in audio_cache.dat, the cache it started in, and not in the
        // current one.
        cache.switchCache("other.dat", false);
        release.countDown();
        host.settle();
        assertFalse(cache.isDownloaded(base + "slow.mp3"));
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isDownloaded(base + "slow.mp3"));
    }

    @Test
    public void fullCacheDropsOldestLooseEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The map is built with 2 and a deletion callback that records the url followed by the
        // callback's third argument.
        AudioCacheMap map = new AudioCacheMap(2, (url, file, collected) -> deleted.add(url + collected));
        File loose = new File(app.getFilesDir(), "b");
        loose.createNewFile();
        map.setItemPinned("a", true);
        map.setItemPath("b", loose.getPath());
        // a is pinned and c is queued, so once c goes in, b, the only loose entry, is the one
        // dropped. The callback gets b with true, recorded as "btrue", and b's file is deleted.
        map.setItemState("c", CacheStatus.QUEUED);
        host.settle();
        assertEquals(List.of("btrue"), deleted);
        assertFalse(loose.exists() || map.isCached("b"));
        assertTrue(map.isCached("a") && map.isCached("c"));
    }
}
