package com.norraVo;

/**
 * Formats a play time for the controls: "m:ss" below an hour, "h:mm:ss" from an hour on.
 */
final class TimeFormat {
    static String format(int millis) {
        // Negative times show as 0:00 and milliseconds are dropped: 3723999 ms is 3723 s, which
        // gives 1:02:03.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
