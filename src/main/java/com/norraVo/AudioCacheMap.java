package com.norraVo;

/** SKELETON */
class AudioCacheMap {
    interface DeleteResultListener {
        void onDeleteResult(String srcUrl, String fileName, boolean collect);
    }
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    CacheStatusListener statusListener;
    DeleteResultListener deleteListener;
    AudioCacheMap(int size, DeleteResultListener deleteListener) { }
    void setItemPinned(String srcUrl, boolean pinned) { throw new UnsupportedOperationException(); }
    void setItemState(String srcUrl, CacheItem.CacheStatus status) { throw new UnsupportedOperationException(); }
    void setItemStateWithProgress(String srcUrl, int progress, CacheItem.CacheStatus status) { throw new UnsupportedOperationException(); }
    void setItemProgress(String srcUrl, int progress) { throw new UnsupportedOperationException(); }
    boolean isCached(String srcUrl) { throw new UnsupportedOperationException(); }
    boolean isDownloaded(String srcUrl) { throw new UnsupportedOperationException(); }
    String getFilePath(String srcUrl) { throw new UnsupportedOperationException(); }
    String getFileName(String srcUrl) { throw new UnsupportedOperationException(); }
    String getDirectory() { throw new UnsupportedOperationException(); }
    String generateFilePath(String srcUrl) { throw new UnsupportedOperationException(); }
    void setItemPath(String srcUrl, String path) { throw new UnsupportedOperationException(); }
    CacheItem getItem(String srcUrl) { throw new UnsupportedOperationException(); }
    CacheItem.CacheStatus getStatus(String srcUrl) { throw new UnsupportedOperationException(); }
    void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException(); }
}
