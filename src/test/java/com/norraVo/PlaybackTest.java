/*
 * Drives playback through the activity's views and menus as a user would. After each step it
 * checks both what the screen shows and the state of the AudioService that ServiceHost returns.
 * Each helper that acts on the screen calls host.settle() afterwards, so the work a click or menu
 * choice starts is done before the caller asserts. idle() also advances the main looper's clock,
 * which is what moves a playing track forward, makes the paused time blink and brings a track to
 * its end.
 */
package com.norraVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The playback jobs, run from the screen as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
    private Audio335027 a;
    private AudioService s;

    @Before
    public void launch() {
        a = host.launch().get();
        s = host.get(AudioService.class);
    }

    /**
     * The recycler's first child is itself a group holding the track rows, so row(i) is the i-th
     * track's view.
     */
    private View row(int i) {
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(i);
    }

    private View view(int id) {
        return a.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(View v) {
        v.performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        host.settle();
    }

    /**
     * Advancing the clock and then settling lets the service's progress updates and timed events
     * reach the views.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    @Test
    public void tapTrackPlaysAndControlsMove() {
        // Tapping the second row starts that track: its title shows and the pause button replaces
        // play.
        tap(row(1));
        assertEquals("Ocean waves", text(R.id.track_title));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // After 1.1 s of a 2 s track the bar's max equals the 2000 ms duration and progress is at
        // least 1000. The labels read 0:01 of 0:02, and the playing row is activated.
        idle(1100);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        assertEquals(2000, bar.getMax());
        assertTrue(bar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(row(1).isActivated());
    }

    @Test
    public void pausePlayPreviousNextStop() {
        tap(row(1));
        idle(700);
        tap(view(R.id.pause));
        assertEquals(AudioService.State.Paused, s.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // While paused the current time blinks: it is hidden 500 ms after the pause and shown
        // again 500 ms later.
        idle(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        // Play resumes from the paused position, 700 ms or later, rather than starting the track
        // again.
        tap(view(R.id.play));
        assertEquals(AudioService.State.Playing, s.getState());
        assertTrue(s.getPosition() >= 700);
        // Next moves from Ocean waves to Fan, and previous moves back.
        tap(view(R.id.next));
        assertEquals("Fan", text(R.id.track_title));
        tap(view(R.id.prev));
        assertEquals("Ocean waves", text(R.id.track_title));
        // Another track tapped while paused plays that track.
        tap(view(R.id.pause));
        tap(row(0));
        assertEquals("Rain", text(R.id.track_title));
        assertEquals(AudioService.State.Playing, s.getState());
        // Stop from the options menu leaves the service Stopped and shows the play button again.
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, s.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNextOnlyMoveTheRowWhenAnotherPlaylistPlays() {
        // A one-track playlist with id "other" is put into the service, so the list on screen is
        // no longer the one loaded there.
        Playlist.Builder other = new Playlist.Builder(a);
        other.id = "other";
        other.setTracks(new String[]{"fan.wav"}, new String[]{"Fan"}, new String[0], new String[0]);
        s.setPlaylist(other.build());
        // With the service on the other playlist, next and previous only move the activated row.
        // Two nexts reach row 1 and previous returns to row 0, while the service stays Stopped
        // with no current index.
        tap(view(R.id.next));
        tap(view(R.id.next));
        assertTrue(row(1).isActivated());
        tap(view(R.id.prev));
        assertTrue(row(0).isActivated());
        assertEquals(AudioService.State.Stopped, s.getState());
        assertEquals(-1, s.getPlaylist().getCurrentIndex());
    }

    @Test
    public void dragSeekBarMovesPlayback() {
        tap(row(1));
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true. The service seeks to 1500
        // ms, which the label shows truncated as 0:01.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.settle();
        assertEquals(1500, s.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModes() {
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        ImageView play = (ImageView) view(R.id.play);
        // An indicator that is on carries the same color filter as the play button, and one that
        // is off carries a different one. Shuffle's mode is also stored under PLAYLIST_MODE.
        tap(shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, s.getShuffleMode());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        // values()[(i + 1) % 3] is the mode after tap i, so three taps wrap back to values()[0],
        // the mode toasted as off. Only ONE_TRACK gets the repeat-one icon.
        for (int i = 0; i < 3; i++) {
            tap(repeat);
            Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(i + 1) % 3];
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(mode, s.getRepeatMode());
            assertEquals(mode.name(), prefs("REPEAT_MODE"));
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
        // Once repeat is off its indicator no longer matches play. Choosing "all" from the menu
        // sets the mode directly and restores the match.
        assertNotEquals(play.getColorFilter(), repeat.getColorFilter());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.getRepeatMode());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
    }

    private String prefs(String key) {
        // Mode 0 is Context.MODE_PRIVATE. The name is the preferences file where the activity
        // stores its modes.
        return a.getSharedPreferences("com.norraVo.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        // One repeat tap sets ONE_TRACK, so when Fan ends after 2 s it plays Fan again.
        tap(view(R.id.indicator_repeat));
        tap(row(2));
        idle(2000);
        assertEquals("Fan", text(R.id.track_title));
        assertEquals(AudioService.State.Playing, s.getState());
        // Under ALL_TRACKS the end of Fan, the last track, wraps to Rain.
        menu(R.id.repeat_mode_all);
        idle(2000);
        assertEquals("Rain", text(R.id.track_title));
        // With repeat off, Rain's end moves on to row 1. Ending the last track then stops the
        // service.
        menu(R.id.repeat_mode_off);
        idle(2000);
        assertTrue(row(1).isActivated());
        tap(row(2));
        idle(2000);
        assertEquals(AudioService.State.Stopped, s.getState());
    }

    @Test
    public void shareFromOptionsAndContextMenus() {
        // The options-menu share text names the playing track. The long-press share uses the
        // pressed row's item and adds artist and year in parentheses once they are set.
        tap(row(1));
        menu(R.id.share);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Ocean waves", sent.getStringExtra(Intent.EXTRA_TEXT));
        AudioItem fan = s.getPlaylist().getItem(2);
        fan.artist = "Ann";
        fan.year = "1999";
        row(2).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        // Finds the Share entry by its title rather than by a fixed position in the context menu.
        for (int i = 0; i < items.getCount(); i++) {
            if ("Share".contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Fan (Ann, 1999)", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playerErrorShowsAsTitle() {
        // Every source fails with MEDIA_ERROR_UNKNOWN 500 ms in. So after 500 ms of Rain the title
        // turns into the error text and play is offered again.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tap(row(0));
        idle(500);
        assertEquals("Unable to play Rain", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }
}
