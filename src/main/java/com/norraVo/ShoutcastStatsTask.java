package com.norraVo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's statistics from its server's 7.html page. A page that can't be fetched,
 * or that is not a statistics line, gives null, and the dialog shows the track's title alone.
 */
class ShoutcastStatsTask extends TrackInfoTask<String> {
    /**
     * Hears what became of a statistics page: its statistics, or the page that could not be read
     * with an error code. ShoutcastStatsForwarder takes these; the activity's own lookup hears the task
     * through its TrackInfoListener.
     */
    interface Listener {
        void onStatsError(String html, int code);

        void onStatsLoaded(ShoutcastStats stats);
    }

    ShoutcastStatsTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastStats doInBackground(String... urls) {
        // Only the first URL is used.
        try {
            // The page is at the top of the stream's server, whatever the stream's own path.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // A SHOUTcast server sends the stream itself, not the page, to anything but a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A server that never answers would otherwise hold up every AsyncTask behind this one.
            connection.setConnectTimeout(15000);
            // The read timeout limits each wait for data, not the time to read the whole page.
            connection.setReadTimeout(15000);
            // An error status makes getInputStream throw, so only a served page is read.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder page = new StringBuilder();
                // readLine strips line endings, so a page's \r\n lines reach the parser joined by
                // \n.
                for (String line; (line = in.readLine()) != null; ) {
                    page.append(line).append('\n');
                }
                return ShoutcastStats.parse(page.toString());
            } finally {
                // Runs after the reader is closed, and also when getInputStream throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed URL, a refused connection, a timeout and an error status all end here as
            // null.
            return null;
        }
    }
}
