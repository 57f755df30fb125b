package com.norraVo;

import android.app.ActivityThread;
import android.net.Uri;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: an entry per track URL, oldest first. It holds at most its size of entries;
 * past that the oldest entries that are neither kept (downloaded) nor being downloaded are dropped
 * and their files deleted, which deleteListener hears of. Each new status, and each change of
 * the kept flag, is told to statusListener. The map is used from the main thread and from
 * background tasks, so every method holds its lock; AudioCacheSaver holds it too while it reads
 * the entries.
 */
class AudioCacheMap {
    interface DeleteResultListener {
        void onDeleteResult(String srcUrl, String fileName, boolean collect);
    }

    /**
     * With size 0, every entry that is not kept or downloading is dropped as soon as another entry
     * is added.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheStatusListener statusListener;
    DeleteResultListener deleteListener;
    /**
     * Insertion order is age order. Putting a URL that is already present keeps its old place, so
     * only new URLs go to the end.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<>();
    private final int size;

    AudioCacheMap(int size, DeleteResultListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    synchronized void setItemPinned(String srcUrl, boolean pinned) {
        CacheItem item = obtain(srcUrl);
        // Listeners hear only of a real change; setting the flag to its current value is silent.
        if (item.downloaded != pinned) {
            item.downloaded = pinned;
            changed(srcUrl, item);
        }
    }

    synchronized void setItemState(String srcUrl, CacheItem.CacheStatus status) {
        CacheItem item = obtain(srcUrl);
        item.status = status;
        changed(srcUrl, item);
    }

    synchronized void setItemStateWithProgress(String srcUrl, int progress, CacheItem.CacheStatus status) {
        obtain(srcUrl).progress = progress;
        // The lock is re-entrant, so calling the other synchronized method here is fine. Progress
        // is set first, so the listener sees it with the new status.
        setItemState(srcUrl, status);
    }

    /** The playback position to resume the track from; not a change of status, so nobody is told. */
    synchronized void setItemProgress(String srcUrl, int progress) {
        obtain(srcUrl).progress = progress;
    }

    synchronized boolean isCached(String srcUrl) {
        return items.containsKey(srcUrl);
    }

    synchronized boolean isDownloaded(String srcUrl) {
        CacheItem item = items.get(srcUrl);
        return item != null && item.downloaded;
    }

    /** The whole path of the track's file, or "" when it has none. */
    synchronized String getFilePath(String srcUrl) {
        CacheItem item = items.get(srcUrl);
        return item != null ? item.filePath : "";
    }

    synchronized String getFileName(String srcUrl) {
        return new File(getFilePath(srcUrl)).getName();
    }

    /**
     * The app-specific folder that downloaded tracks are kept in. A map is made without a Context,
     * so the folder is found from the running application, as NetworkChecker finds the network.
     */
    String getDirectory() {
        return new File(ActivityThread.currentApplication().getExternalFilesDir(null), "audio_cache").getPath();
    }

    /** A path in the cache folder for the URL: its hash, so two URLs never meet, and its file name. */
    String generateFilePath(String srcUrl) {
        String name = Uri.parse(srcUrl).getLastPathSegment();
        // The last path segment comes decoded, and anything but letters, digits, "_", "." and "-"
        // becomes "_". For example, ".../my%20song.mp3" gives "my_song.mp3". With no segment, the
        // name is "audio".
        name = name != null ? name.replaceAll("[^\\w.-]", "_") : "audio";
        // The prefix is the URL's hash in hex, e.g. "1a2b3c-my_song.mp3".
        return new File(getDirectory(), Integer.toHexString(srcUrl.hashCode()) + "-" + name).getPath();
    }

    synchronized void setItemPath(String srcUrl, String path) {
        obtain(srcUrl).filePath = path;
    }

    /** A copy of the track's entry, or an empty one when the map has none. */
    synchronized CacheItem getItem(String srcUrl) {
        CacheItem item = items.get(srcUrl);
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String srcUrl) {
        CacheItem item = items.get(srcUrl);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /** Takes in other's entries; where both have a track, other's newer entry wins. */
    void mergeFrom(AudioCacheMap other) {
        // The other map is locked while it is read, so its entries can't change mid-copy. Copies
        // are put in, so the two maps never share a CacheItem.
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    items.put(entry.getKey(), entry.getValue().copy());
                }
                // No entry is protected here; anything droppable may go, including a track just
                // merged in.
                trim(null);
            }
        }
    }

    private CacheItem obtain(String srcUrl) {
        CacheItem item = items.get(srcUrl);
        if (item == null) {
            item = CacheItem.empty();
            items.put(srcUrl, item);
            // The new entry is spared, so the caller always gets back an entry that is in the map.
            trim(srcUrl);
        }
        return item;
    }

    private void changed(String srcUrl, CacheItem item) {
        if (statusListener != null) {
            // The listener runs under this map's lock.
            statusListener.onStatusChanged(srcUrl, item.status);
        }
    }

    /** Drops the oldest droppable entries, but never keep's, while the map is over its size. */
    private void trim(String keep) {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // The loop stops at the size or at the end of the entries. When the remaining ones are all
        // kept or downloading, the map stays over its size.
        while (items.size() > size && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            final String srcUrl = entry.getKey();
            final CacheItem item = entry.getValue();
            if (!srcUrl.equals(keep) && !item.downloaded && item.status != CacheItem.CacheStatus.QUEUED
                    && item.status != CacheItem.CacheStatus.DOWNLOADING) {
                // An entry whose file doesn't exist is dropped without telling deleteListener.
                it.remove();
                if (new File(item.filePath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean success) {
                            if (deleteListener != null) {
                                // The file is deleted off this thread. The listener is called
                                // later, without the map's lock.
                                deleteListener.onDeleteResult(srcUrl, item.filePath, success);
                            }
                        }
                    }).execute(item.filePath);
                }
            }
        }
    }
}
