/*
 * Checks the rules that playback depends on, using a fresh three-track playlist for each test. It
 * covers how next and previous move the current index under each repeat and shuffle mode, and
 * which state names AudioService broadcasts as command intents drive it. It also covers how a time
 * in milliseconds is printed. The service test sends each command as a started intent and lets
 * ServiceHost settle before the next one. It keeps the EXTRA_STATE of every local broadcast in
 * arrival order.
 */
package com.norraVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that playback rests on: the next track under each mode, the state broadcasts, the time format. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist with id "p" and three asset tracks, passing empty arrays for the two
     * further per-track columns.
     */
    private Playlist playlist() {
        Playlist.Builder b = new Playlist.Builder(app);
        b.id = "p";
        b.setTracks(new String[]{"rain.wav", "waves.wav", "fan.wav"}, new String[]{"Rain", "Waves", "Fan"},
                new String[0], new String[0]);
        return b.build();
    }

    @Test
    public void nextAndPreviousFollowTheModes() {
        Playlist p = playlist();
        // A manual next on a fresh playlist lands on index 0. Previous from the first track
        // returns false under the default repeat mode.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        // At the last index a completed track has nowhere to go with repeat off, so next returns
        // false and the index stays at 2.
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        // ONE_TRACK replays the same index when a track completes. A manual next still stops at
        // the end, and previous still steps back from 2 to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
        // ALL_TRACKS wraps both ways: completion moves 2 to 0, and previous moves 0 back to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        // With shuffle, steps follow the positions in shuffleOrder rather than the index. Track 2
        // sits at position 0 of [2, 0, 1], so next gives track 0. One previous goes back to 2, and
        // the next previous wraps to the last position, track 1.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
        // Track 1 is the last entry of the shuffle order, so with repeat off a completion finds no
        // next track.
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void serviceBroadcastsEachStateChange() {
        // Every source the shadow player opens reports a 2000 ms duration and no preparation
        // delay, so idling 2000 ms runs a track to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ServiceHost host = new ServiceHost(app);
        AudioService service = host.get(AudioService.class);
        service.setPlaylist(playlist());
        List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);
        // Playing track 2 yields Preparing then Playing, and pausing yields Paused.
        start(host, AudioService.ACTION_PLAY, 2);
        start(host, AudioService.ACTION_PAUSE, -1);
        // Playing the same track again resumes it with only Playing. The 2000 ms idle then ends
        // track 2, the last one, which with repeat off yields Stopped.
        start(host, AudioService.ACTION_PLAY, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Starting track 0 and moving to the next track each yield Preparing then Playing, and
        // stop ends with Stopped and position -1.
        start(host, AudioService.ACTION_PLAY, 0);
        start(host, AudioService.ACTION_NEXT, -1);
        start(host, AudioService.ACTION_STOP, -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped",
                "Preparing", "Playing", "Preparing", "Playing", "Stopped"), states);
        assertEquals(-1, service.getPosition());
    }

    /**
     * Sends one command with the track index as an extra, -1 where the action takes none. It
     * settles so the broadcasts arrive before the next command.
     */
    private void start(ServiceHost host, String action, int track) {
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, track));
        host.settle();
    }

    @Test
    public void timeFormat() {
        // Negative times print as 0:00, and seconds are truncated, so 59999 ms is 0:59 and 725000
        // ms is 12:05. An hour field appears once the time reaches 3600000 ms, as in 1:00:09 for
        // 3609000.
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("12:05", TimeFormat.format(725000));
        assertEquals("1:00:09", TimeFormat.format(3609000));
    }
}
