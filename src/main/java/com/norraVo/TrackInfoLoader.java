package com.norraVo;

import android.content.res.AssetFileDescriptor;

/** SKELETON */
class TrackInfoLoader extends TrackInfoTask<AssetFileDescriptor> {
    TrackInfoLoader(TrackInfoListener listener) { }
    @Override
    protected ShoutcastStats doInBackground(AssetFileDescriptor... fds) { throw new UnsupportedOperationException(); }
}
