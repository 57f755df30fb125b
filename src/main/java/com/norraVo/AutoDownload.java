package com.norraVo;

import android.app.ActivityThread;
import android.preference.PreferenceManager;

/**
 * Whether queued tracks are downloaded without asking, a setting in the app's default preferences
 * that is off unless the user turns it on.
 */
final class AutoDownload {
    static boolean isEnabled() {
        // Read afresh on every call, so a change to the setting counts at once.
        return PreferenceManager.getDefaultSharedPreferences(ActivityThread.currentApplication())
                .getBoolean("auto_download", false);
    }
}
