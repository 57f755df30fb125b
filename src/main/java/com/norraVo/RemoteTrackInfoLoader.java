package com.norraVo;

/** SKELETON */
class RemoteTrackInfoLoader extends TrackInfoTask<String> {
    RemoteTrackInfoLoader(TrackInfoListener listener) { }
    @Override
    protected ShoutcastStats doInBackground(String... urls) { throw new UnsupportedOperationException(); }
}
