package com.norraVo;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies its audio (an asset of
 * the playlist's folder, or a web URL) to the shared storage folder for that type, has the media
 * scanner add the file, makes the file the system default of the type, and broadcasts the result.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.norraVo.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.norraVo.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.norraVo.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.norraVo.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.norraVo.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays the error action unless every step below succeeds, so any failure still sends
        // exactly one broadcast.
        String action = BROADCAST_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A missing type reads as 0, which getDirectory rejects, so the intent ends in the
            // error broadcast.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
            File file = copyAudio(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), getDirectory(type));
            // The scan is started but not awaited, and with no callback nothing reports when it
            // finishes.
            MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, null, null);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // Runtime failures land here too, such as a null item or an unknown type, and leave
            // the error action in place.
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent inside the app only, once per intent, on success and failure alike.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The shared storage folder for the ringtone type (1 ringtone, 2 notification, 4 alarm). */
    private static File getDirectory(int type) throws IOException {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        // This can be null; a missing folder is created, and a folder that can't be made ends as
        // an IOException.
        File dir = Environment.getExternalStoragePublicDirectory(name);
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            throw new IOException("No folder for " + name);
        }
        return dir;
    }

    /** Copies the item's audio into the folder under the name its uri ends with, and returns the copy. */
    private File copyAudio(AudioItem item, String folder, File dir) throws IOException {
        // The copy is named after the uri's last path segment, so an earlier file of that name in
        // the folder is overwritten.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // An asset of a named folder is opened as folder/uri, e.g. "sounds" and "rain.mp3" give
        // "sounds/rain.mp3"; a null or empty folder uses the uri alone.
        String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
        try (InputStream in = item.isWebUrl() ? new URL(item.uri).openStream() : getAssets().open(path);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
