package com.norraVo;

import android.os.AsyncTask;

/** SKELETON */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ShoutcastStats> {
}
