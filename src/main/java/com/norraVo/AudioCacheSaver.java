package com.norraVo;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the cache that AudioCacheService registered under FILENAME to that file in the app's
 * private files and broadcasts SAVED, or ERROR when no cache is registered under the name or the
 * file can't be written. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // It goes foreground on every start, before the worker thread handles the intent.
        startForeground(R.id.audio_cache_save_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.snoringsounds.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent resultIntent = new Intent("com.example.snoringsounds.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is sent back, not the request's other extras.
        resultIntent.putExtra("com.example.snoringsounds.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /** The notification that the cache services show while they write a cache file. */
    static Notification notification(Context context) {
        // The notification is posted on the "audio_cache" channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    /** Writes the map's entries, oldest first, as a JSON array. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        // Only building the JSON holds the map's lock; the file is written after it is released,
        // so other threads are not blocked on disk work.
        synchronized (map) {
            for (Map.Entry<String, CacheItem> e : map.items.entrySet()) {
                CacheItem item = e.getValue();
                // These keys must match those AudioCacheLoader.read expects.
                entries.put(new JSONObject().put("url", e.getKey()).put("downloaded", item.downloaded)
                        .put("status", item.status.name()).put("filePath", item.filePath)
                        .put("progress", item.progress));
            }
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
