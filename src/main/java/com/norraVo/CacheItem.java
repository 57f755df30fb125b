package com.norraVo;

/**
 * One track's entry in an AudioCacheMap: whether its file is kept (downloaded), what is happening
 * to it (status), the whole path of its file in the cache folder, and the playback position to
 * resume from.
 */
class CacheItem {
    enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    boolean downloaded;
    CacheStatus status = CacheStatus.NONE;
    /**
     * Empty rather than null until a path is known.
     */
    String filePath = "";
    int progress;

    /** A fresh entry for a track the cache knows nothing about. */
    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Changing the copy's fields leaves this entry as it is, and the other way round.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.status = status;
        item.filePath = filePath;
        item.progress = progress;
        return item;
    }
}
