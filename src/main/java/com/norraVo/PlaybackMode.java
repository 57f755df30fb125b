package com.norraVo;

/**
 * How the player gets a track's audio.
 */
enum PlaybackMode {
    /**
     * The only constant, so every non-null PlaybackMode is STREAM.
     */
    STREAM
}
