package com.norraVo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Marks a track (KEY) downloaded to PATH in a cache other than the active one (AUDIO_CACHE_FILENAME):
 * the map AudioCacheService has registered under that name, else the one in its file, or a new one
 * when there is no file; then saves that cache to its file. It broadcasts SAVED, or ERROR when the
 * file can't be read or written, with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.snoringsounds.extra.AUDIO_CACHE_FILENAME");
        String srcUrl = intent.getStringExtra("com.example.snoringsounds.extra.KEY");
        String result;
        try {
            // The registered map is preferred, so the change lands in the live object that others
            // hold; its saved file would be older.
            AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
            if (map == null) {
                map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.read(this, fileName)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // The path is set before the state, so a status listener that hears DOWNLOADED finds
            // the path already in place.
            map.setItemPath(srcUrl, intent.getStringExtra("com.example.snoringsounds.extra.PATH"));
            // A kept entry is never trimmed, so the track stays in this cache.
            map.setItemPinned(srcUrl, true);
            map.setItemState(srcUrl, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.example.snoringsounds.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras go back, so the receiver can act on AUTOPLAY and AUTOPLAY_INTENT.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
