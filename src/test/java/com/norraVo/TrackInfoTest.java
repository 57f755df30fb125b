/*
 * Robolectric tests for the track info dialog, opened by long-pressing a playlist row and picking
 * the first item of its menu. Each test launches the activity through ServiceHost, either with the
 * shipped playlist or with saved live streams that point at a local HttpServer serving a /7.html
 * statistics page. The CountDownLatch gate holds each response back, so a test can cancel the
 * spinner or recreate the activity while the lookup is still pending. After each test, stop()
 * opens the gate and shuts the server down. The last test calls ShoutcastStats.parse directly.
 */
package com.norraVo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Fields, as the expected text traces them: 5 listeners, status 1 (online), peak 9, max 32, 4
     * unique, 128 kbps, then the song title. The title keeps its own comma, so everything after
     * the sixth comma is the title.
     */
    private static final String STATS = "<html><body>5,1,9,32,4,128,Artist - Song, live</body></html>";
    private static final String SHOWN = "The stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\n"
            + "Max listeners: 32\nBitrate: 128 kbps";
    private final ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
    /**
     * A count of zero lets await return at once; tests that need to hold a response replace this
     * with a latch of one.
     */
    private CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;
    private ActivityController<Audio335027> controller;

    @After
    public void stop() {
        // Releases any request still held at the gate, so its handler thread does not stay blocked
        // after the test.
        gate.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves page as the statistics of a live stream, once the gate opens; gives the stream's URL. */
    private String serve(String page) throws IOException {
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", x -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The pages must stay ASCII, because the length sent is counted in chars while the
            // body is written as bytes.
            x.sendResponseHeaders(200, page.length());
            x.getResponseBody().write(page.getBytes());
            x.close();
        });
        server.start();
        // The statistics reach the dialog only if the app asks this host and port for /7.html, the
        // one context served.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
    }

    /** Starts the app with the shipped playlist or, saved as the app saves it, one of these live streams. */
    private void launch(String... streams) throws IOException {
        if (streams.length > 0) {
            Application app = RuntimeEnvironment.getApplication();
            String[] titles = new String[streams.length], types = new String[streams.length];
            for (int i = 0; i < streams.length; i++) {
                // Gives Radio0, Radio1 and so on, the titles the assertions expect.
                titles[i] = "Radio" + i;
            }
            Arrays.fill(types, "live_stream");
            Playlist.Builder builder = new Playlist.Builder(app);
            builder.id = "Audio335027/playlist_0";
            builder.setTracks(streams, titles, new String[0], types);
            new Playlist.Loader(builder.build()).save(app, "Audio335027_playlist.json");
        }
        // With no streams nothing is saved, so the app shows its shipped playlist, whose first row
        // is expected to be "Rain".
        controller = host.launch();
    }

    /** Long-presses the row and chooses Track info; gives the spinner. */
    private Dialog info(int row) {
        // In the RecyclerView stub the rows sit in a LinearLayout that is the only child, hence
        // getChildAt(0).
        ViewGroup rows = (ViewGroup) ((ViewGroup) controller.get().findViewById(R.id.recycler)).getChildAt(0);
        rows.getChildAt(row).performLongClick();
        // After the menu choice, the latest dialog is the spinner shown while the info loads.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the section in the latest dialog, or null when the section is hidden. */
    private static String shown(int id) {
        TextView text = ShadowDialog.getLatestDialog().findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsTitleAndDescription() throws Exception {
        launch();
        info(0);
        // Lets the lookup and the main-thread work finish before the dialog is read.
        host.settle();
        assertEquals("Rain", shown(R.id.title_text));
        assertEquals("A low steady tone.", shown(R.id.description_text));
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertNull(shown(id));
        }
    }

    @Test
    public void liveStreamShowsItsStatistics() throws Exception {
        launch(serve(STATS));
        info(0);
        host.settle();
        // The stream's song title follows the row title after a blank line.
        assertEquals("Radio0\n\nArtist - Song, live", shown(R.id.title_text));
        assertEquals(SHOWN, shown(R.id.shoutcast_text));
    }

    @Test
    public void badOrUnreachablePageShowsTitleAlone() throws Exception {
        // Binding and then closing the socket gives a port with nothing listening, so the second
        // row's lookup cannot connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        // The first page has no statistics line and the second host is unreachable; both rows must
        // close the spinner and show the title alone.
        launch(serve("<html><body>Server is busy</body></html>"), "http://127.0.0.1:" + closed.getLocalPort());
        for (int row = 0; row < 2; row++) {
            Dialog spinner = info(row);
            host.settle();
            assertFalse(spinner.isShowing());
            assertEquals("Radio" + row, shown(R.id.title_text));
            assertNull(shown(R.id.shoutcast_text));
        }
    }

    @Test
    public void cancellingTheSpinnerCancelsTheLookup() throws Exception {
        // The closed gate keeps the lookup pending while the spinner is cancelled.
        gate = new CountDownLatch(1);
        launch(serve(STATS));
        Dialog spinner = info(0);
        spinner.cancel();
        // Runs the cancellation on the main thread before the response is released.
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        host.settle();
        // No dialog opened after the spinner, so the late result was dropped.
        assertSame(spinner, ShadowDialog.getLatestDialog());
        assertFalse(spinner.isShowing());
    }

    @Test
    public void trackInfoSurvivesRotation() throws Exception {
        gate = new CountDownLatch(1);
        launch(serve(STATS));
        info(0);
        // The activity is recreated while the response is still held, so the result must reach the
        // new activity.
        controller.recreate();
        gate.countDown();
        host.settle();
        assertEquals(SHOWN, shown(R.id.shoutcast_text));
        // With the gate closed again, the second recreation can only show the statistics already
        // fetched, not a new response.
        gate = new CountDownLatch(1);
        controller.recreate();
        host.settle();
        assertEquals(SHOWN, shown(R.id.shoutcast_text));
    }

    @Test
    public void parsesTheStatisticsLine() {
        // Status is the second field and unique listeners the fifth; the empty field after the
        // last comma gives an empty title.
        ShoutcastStats stats = ShoutcastStats.parse("<html><head></head><body>0,0,3,32,2,64,</body></html>");
        assertEquals(0, stats.status);
        assertEquals(2, stats.uniqueListeners);
        assertEquals("", stats.getSongTitle());
        // Six fields with no title give null, and so does a non-numeric field.
        assertNull(ShoutcastStats.parse("5,1,9,32,4,128"));
        assertNull(ShoutcastStats.parse("5,1,9,32,n/a,128,Song"));
    }
}
