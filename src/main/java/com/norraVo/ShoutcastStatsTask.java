package com.norraVo;

/** SKELETON */
class ShoutcastStatsTask extends TrackInfoTask<String> {
    interface Listener {
        void onStatsError(String html, int code);
        void onStatsLoaded(ShoutcastStats stats);
    }
    ShoutcastStatsTask(TrackInfoListener listener) { }
    @Override
    protected ShoutcastStats doInBackground(String... urls) { throw new UnsupportedOperationException(); }
}
