package com.norraVo;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the app's default preferences.
 */
final class PodcastPreferences {
    static PlaybackMode getPlaybackMode(Context context) {
        // valueOf throws IllegalArgumentException for a stored name that matches no PlaybackMode
        // constant.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", PlaybackMode.STREAM.name()));
    }
}
