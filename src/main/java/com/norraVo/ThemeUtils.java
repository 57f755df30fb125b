package com.norraVo;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
final class ThemeUtils {
    /** The colour that the context's theme gives the attribute, or 0 when it gives none. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With references resolved, data holds the colour value itself rather than a resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The resource that the context's theme gives the attribute, or 0 when it gives none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With references left unresolved, data holds the id of the resource the attribute points
        // to.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Resources.Theme obtainTheme(Context context, int styleRes) {
        // A new theme, so the context's own theme is left unchanged.
        Resources.Theme theme = context.getResources().newTheme();
        // Copied first so the style only overrides its own attributes; force true lets it replace
        // ones the copy already sets.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The theme's primary text colour. */
    static int getForegroundColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // Black when the theme sets no primary text colour.
        int color = a.getColor(0, Color.BLACK);
        // A TypedArray must be recycled once read.
        a.recycle();
        return color;
    }

    /** The active colour faded by the theme's disabled alpha. */
    static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // 0.5 when the theme sets no disabled alpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha is scaled: an opaque colour at alpha 0.5 gets round(255 × 0.5) = 128, with
        // red, green and blue kept.
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }
}
