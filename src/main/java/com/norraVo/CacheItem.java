package com.norraVo;

/** SKELETON */
class CacheItem {
    enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }
    boolean downloaded;
    CacheStatus status = CacheStatus.NONE;
    String filePath;
    static CacheItem empty() { throw new UnsupportedOperationException(); }
}
