package com.norraVo;

/** Told each time an AudioCacheMap changes one of its entries. */
interface CacheStatusListener {
    /**
     * Gets the track's URL and its new status, not the whole entry.
     */
    void onStatusChanged(String srcUrl, CacheItem.CacheStatus status);
}
