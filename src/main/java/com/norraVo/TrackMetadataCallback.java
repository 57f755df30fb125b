package com.norraVo;

/** SKELETON */
interface TrackMetadataCallback {
    void onTrackMetadata(TrackMetadata metadata);
}
