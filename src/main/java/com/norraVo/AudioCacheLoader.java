package com.norraVo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache file (FILENAME) from the app's private files into a new AudioCacheMap, registers it
 * with AudioCacheService under that name and broadcasts LOADED; a missing file gives
 * FILE_NOT_FOUND and an unreadable one ERROR. Each result carries the request's extras, so
 * MERGE_AND_DELETE goes back with it.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.snoringsounds.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.example.snoringsounds.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so the receiver gets FILENAME, MERGE_AND_DELETE and
        // anything else the caller sent.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /** The cache kept in the file: a JSON array of entries, in the order AudioCacheSaver wrote them. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream; it returns 0 only for an empty buffer,
            // which this one never is.
            while ((n = in.read(buffer)) > 0) {
                data.write(buffer, 0, n);
            }
        }
        JSONArray entries = new JSONArray(new String(data.toByteArray(), StandardCharsets.UTF_8));
        // The map has no delete listener yet; the one who registers it may set one.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            item.downloaded = entry.getBoolean("downloaded");
            item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
            item.filePath = entry.getString("filePath");
            item.progress = entry.getInt("progress");
            // Entries are put straight in, without obtain, so no trim runs and a file with more
            // entries than the size keeps them all until the next add or merge.
            map.items.put(entry.getString("url"), item);
        }
        return map;
    }
}
