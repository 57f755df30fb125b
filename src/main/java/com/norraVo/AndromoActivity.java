package com.norraVo;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's activities: it sets the content view before the subclass looks its views up,
 * colours the action bar from the theme's primary colour and hands that colour to the subclass,
 * and offers Up when a parent activity can be reached.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /** Tells whether an activity's parent activity can be reached. */
    static class ParentChecker {
        boolean check(Activity activity, String style) {
            return activity.getParentActivityIntent() != null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate and before the subclass's own onCreate body goes on, so
        // its views exist when it looks them up.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Up is shown only when the subclass says a parent is reachable; onOptionsItemSelected
            // uses the same test.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // This runs after the subclass's onCreate, so the colour is set once its views are in
        // place.
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
            // A foreground of -1 leaves the colour of text and icons to the toolbar theme.
            onToolbarSwatchReady(color, -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Finishes the options menu that the subclass inflated. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the toolbar's colour is known: the toolbar colour, or -1, and the colour for
     * text and icons on it, or -1 to take it from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
    }

    /** Called when an ad may be loaded after the screen has settled. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this activity, so the user returns to whatever is below it in the back
        // stack rather than to a newly built parent.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
