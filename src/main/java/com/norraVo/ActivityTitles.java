package com.norraVo;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the title of an activity by its index in the activity_000_classes array: the label
 * that the manifest gives it, or the app's label when the index names none.
 */
final class ActivityTitles {
    /**
     * An index outside the array, or a class the manifest doesn't know, gives the app's label.
     */
    static String get(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classNames.length) {
            // The array holds names relative to the package, so "X" becomes "com.norraVo.X" when
            // the package is com.norraVo.
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
            try {
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label below.
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
