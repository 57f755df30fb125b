package com.norraVo;

import java.util.Locale;

/**
 * A live stream's statistics as its server's 7.html page gives them: current listeners, status
 * (0 when no source is connected), peak, max and unique listeners, bitrate and the song title.
 */
class ShoutcastStats {
    /**
     * Shared by every caller, so writing to its package-visible fields would change it for all of
     * them.
     */
    private static final ShoutcastStats EMPTY = new ShoutcastStats();

    int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private String songTitle = "";

    String getSongTitle() {
        return songTitle;
    }

    /** The shared instance that stands for no statistics. */
    static ShoutcastStats empty() {
        return EMPTY;
    }

    /**
     * Reads a 7.html page: one line of six numbers and the song title, which may hold commas,
     * maybe inside body tags. Returns null for a page that is not such a line.
     */
    static ShoutcastStats parse(String page) {
        // Lower-cased only to find the tags regardless of case; the values are cut from the
        // original page.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // Without a <body> tag the whole page is the line; otherwise the line starts just after
        // the tag.
        start = start < 0 ? 0 : start + "<body>".length();
        // The search starts after <body>, so an earlier </body> is ignored; with none the line
        // runs to the page's end.
        int end = lower.indexOf("</body>", start);
        // Limit 7 keeps commas in the title: "5,1,10,100,8,128,A, B" gives six numbers and the
        // title "A, B".
        String[] values = page.substring(start, end < 0 ? page.length() : end).trim().split(",", 7);
        // Fewer than six commas means this is not a statistics line.
        if (values.length < 7) {
            return null;
        }
        ShoutcastStats stats = new ShoutcastStats();
        try {
            stats.currentListeners = Integer.parseInt(values[0].trim());
            stats.status = Integer.parseInt(values[1].trim());
            stats.peakListeners = Integer.parseInt(values[2].trim());
            stats.maxListeners = Integer.parseInt(values[3].trim());
            stats.uniqueListeners = Integer.parseInt(values[4].trim());
            stats.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            // One non-number among the first six fields rejects the whole page.
            return null;
        }
        stats.songTitle = values[6].trim();
        return stats;
    }
}
