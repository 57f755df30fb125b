/*
 * Stand-in for the support library's menu-item helper that the code names g: b(item) shows the
 * item busy with a spinner as its action view, a(item) gives the item back its icon.
 */
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {
    public static void b(MenuItem item) {
        item.setActionView(new ProgressBar(ActivityThread.currentApplication()));
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
