package com.norraVo;

/** SKELETON */
class ShoutcastStats {
    int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String getSongTitle() { throw new UnsupportedOperationException(); }
    static ShoutcastStats empty() { throw new UnsupportedOperationException(); }
}
