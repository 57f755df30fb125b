package com.norraVo;

/** SKELETON */
interface CacheStatusListener {
    void onStatusChanged(String srcUrl, CacheItem.CacheStatus status);
}
