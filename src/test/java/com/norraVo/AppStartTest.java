/*
 * Checks the first screen after ServiceHost launches the app: the shipped tracks listed with the
 * controls below them, a stopped player with play shown and pause gone, and the toast that the
 * go-to-current-track menu entry gives when nothing plays. JUnit makes a new instance for each
 * test method, so each test gets its own freshly launched activity through the field.
 */
package com.norraVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Audio335027 activity = new ServiceHost(RuntimeEnvironment.getApplication()).launch().get();

    @Test
    public void startsAndListsTheShippedTracksWithTheControlsBelowThem() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        View rows = list.getChildAt(0);
        View controls = activity.findViewById(R.id.music_controls);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Ocean waves", ((TextView) ((android.view.ViewGroup) rows).getChildAt(1)).getText().toString());
        // Both positions are compared as numbers as they stand, so the controls' top edge may
        // touch but not overlap the list's bottom edge.
        assertTrue(controls.getTop() >= list.getBottom());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        // The entry is chosen through the options menu by its id, with no track started
        // beforehand.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
