package com.norraVo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after the other, and reports DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE),
 * each with the request's extras. A response that is not a success, or whose type is one of
 * UNACCEPTABLE_MIME_TYPES, is an error. The CANCEL action stops the downloads of its FROM_URI
 * requested before its TIMESTAMP, the running one included; what was written of a download that
 * did not finish is deleted.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.example.snoringsounds.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

    /** When each URL was last cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is noted here, on the main thread, as it would otherwise wait behind the download it stops. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String srcUrl = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction()) && srcUrl != null) {
            // The map is written here on the main thread and read on the worker thread, hence the
            // concurrent map. A cancel without a timestamp stops every request of its URL sent up
            // to now.
            cancelTimes.put(srcUrl, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // Passed on even for a cancel, which onHandleIntent then skips.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String srcUrl = intent.getStringExtra(EXTRA_FROM_URI);
        // TO_PATH is required: new File(null) throws.
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        // Checked before connecting, so a request cancelled while it waited in the queue reports
        // CANCELLED without touching the network.
        if (isCancelled(intent)) {
            send(result("CANCELLED", intent));
            return;
        }
        send(result("DOWNLOADING", intent));
        String problem = null;
        boolean finished = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(srcUrl).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Parameters are cut off and case ignored, so the refused list must hold bare
            // lowercase types such as "text/html".
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            List<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Any status outside 200 to 299, a 304 or 404 alike, is an error.
            if (code / 100 != 2) {
                problem = "HTTP " + code;
            } else if (refused != null && refused.contains(type)) {
                problem = type;
            } else {
                long total = connection.getContentLengthLong();
                // About one report per 1% when the length is known: 5,000,000 bytes gives a step
                // of 50,000; an unknown length gives one report per 64 KiB.
                long step = total > 0 ? Math.max(total / 100, 1) : 65536;
                long bytes = 0;
                long reported = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The cancel is checked between reads, so it stops the copy within one more
                    // buffer; read() gives -1 at the end.
                    while (!isCancelled(intent) && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        if (bytes - reported >= step) {
                            reported = bytes;
                            Intent progress = result("PROGRESS", intent);
                            progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes);
                            progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                            send(progress);
                        }
                    }
                }
                // A cancel that lands after the last read still counts, and the file is dropped.
                finished = !isCancelled(intent);
            }
        } catch (IOException e) {
            // A malformed URL is an IOException too, so it ends as ERROR with the exception's
            // text.
            problem = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Any outcome but success removes the file at TO_PATH, including one that was there before
        // a request failed without writing.
        if (!finished) {
            file.delete();
        }
        // A problem means ERROR; not finished without a problem can only be a cancel.
        Intent resultIntent = result(finished ? "DOWNLOADED" : problem != null ? "ERROR" : "CANCELLED", intent);
        if (problem != null) {
            resultIntent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_download, srcUrl, problem));
        }
        send(resultIntent);
    }

    /** Whether a cancel for the request's URL came after the request. */
    private boolean isCancelled(Intent request) {
        Long cancelled = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without a timestamp counts as 0, so any cancel of its URL stops it; a request
        // made at the very time of the cancel is stopped too.
        return cancelled != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelled;
    }

    private static Intent result(String name, Intent request) {
        Intent resultIntent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries all the request's extras, so a listener can match the result by FROM_URI or
        // TO_PATH.
        resultIntent.putExtras(request);
        return resultIntent;
    }

    private void send(Intent resultIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
