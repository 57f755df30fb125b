package com.norraVo;

/** What a track says about itself: its artist, album and year. */
class TrackMetadata {
    /**
     * Copied to the dialog as they are, with no fallback for a missing value.
     */
    String artist, album, year;
}
