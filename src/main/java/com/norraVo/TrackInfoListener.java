package com.norraVo;

/** SKELETON */
interface TrackInfoListener {
    void onTrackInfo(ShoutcastStats stats);
}
