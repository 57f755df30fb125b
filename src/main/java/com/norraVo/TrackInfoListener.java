package com.norraVo;

/** Receives the result of a track-info lookup. */
interface TrackInfoListener {
    /** The stream's statistics; null or ShoutcastStats.empty() when there are none. */
    void onTrackInfo(ShoutcastStats stats);
}
