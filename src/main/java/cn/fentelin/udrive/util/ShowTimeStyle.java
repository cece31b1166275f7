package cn.fentelin.udrive.util;

import java.util.Locale;

/**
 * The duration label drawn on video thumbnails.
 */
public class ShowTimeStyle {

    /** "mm:ss" under an hour, "H:mm:ss" from an hour on; the duration is in ms. */
    public static String createTimeStyle(long durationMillis) {
        long seconds = Math.max(0, durationMillis) / 1000L;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }
}
