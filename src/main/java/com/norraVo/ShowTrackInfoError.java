package com.norraVo;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info couldn't be fetched.
 */
final class Audio335027$19 implements Runnable {
    final Audio335027 this$0;

    Audio335027$19(final Audio335027 audio) {
        this$0 = audio;
    }

    @Override
	public final void run() {
        this$0.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
