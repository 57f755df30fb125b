package com.norraVo;

/** Receives a track's metadata, or null when it has none. */
interface TrackMetadataCallback {
    /**
     * A null argument means no metadata, and the forwarder then blanks all three fields.
     */
    void onTrackMetadata(TrackMetadata metadata);
}
