/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.norraVo;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
    final Audio335027 activity;

    ShowTrackInfoError(final Audio335027 activity) {
        this.activity = activity;
    }

    @Override
	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
