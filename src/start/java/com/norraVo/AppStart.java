/*
 * Runs the app's launch under Robolectric from a plain main() and reports what the first screen
 * shows. main() sets a Robolectric property, hands the class to JUnitCore, prints each failure's
 * trace and exits with 0 or 1. JUnitCore then runs start() on a 360x640dp xhdpi screen with native
 * graphics, so the window can really be drawn. start() reads the activity's views by id, prints
 * one line per fact and draws the decor view into a bitmap.
 */
package com.norraVo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in Robolectric as Android would, prints what its screen shows and writes a
 * screenshot to target/screenshot.png. Robolectric runs under JUnit, so this is a JUnit class, but
 * it is not a test: main() runs it, and the test command doesn't.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    public static void main(String[] args) {
        // Turns off Robolectric's preinstrumented Android jars for this run. It is set before
        // runClasses, so the runner, which starts inside that call, already sees it.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // runClasses collects failures into the Result instead of throwing, so they show only
        // through the loop below and the exit status.
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        Audio335027 activity = new ServiceHost(RuntimeEnvironment.getApplication()).launch().get();
        System.out.println("Title: " + activity.getTitle());
        // The RecyclerView's first child is read as a group whose children are the track
        // TextViews. Only rows that exist at this point are printed, and a child that is not a
        // TextView makes the cast throw and fails start().
        ViewGroup rows = (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("Track " + (i + 1) + ": " + ((TextView) rows.getChildAt(i)).getText());
        }
        System.out.println("Now playing: " + text(activity, R.id.track_title));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total)
                + ", seek bar " + (seekBar.isEnabled() ? "enabled" : "disabled"));
        System.out.println("Buttons: shuffle " + shown(activity, R.id.indicator_shuffle) + ", previous "
                + shown(activity, R.id.prev) + ", play " + shown(activity, R.id.play) + ", pause "
                + shown(activity, R.id.pause) + ", next " + shown(activity, R.id.next) + ", repeat "
                + shown(activity, R.id.indicator_repeat));
        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out: createBitmap throws for a width or height of 0,
        // and start() then fails before any file is written.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; without a target folder there,
        // FileOutputStream throws FileNotFoundException, which fails start().
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static CharSequence text(Audio335027 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    /**
     * Visibility is checked first, so a hidden control reads "hidden" whatever its enabled state;
     * an id whose view is not an ImageView throws ClassCastException.
     */
    private static String shown(Audio335027 activity, int id) {
        ImageView view = activity.findViewById(id);
        return view.getVisibility() != View.VISIBLE ? "hidden" : view.isEnabled() ? "shown" : "shown, disabled";
    }
}
