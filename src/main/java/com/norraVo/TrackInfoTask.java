package com.norraVo;

import android.os.AsyncTask;

/**
 * The background lookup behind the track-info spinner: it finds a track's stream statistics and
 * hands them to the listener on the main thread. A cancelled task reports nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastStats> {
    private final TrackInfoListener listener;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastStats stats) {
        // Runs on the main thread; AsyncTask skips this for a cancelled task, so nothing is
        // reported then.
        listener.onTrackInfo(stats);
    }
}
