package cn.fentelin.udrive.preview.utils;

import android.text.TextUtils;

/**
 * Helpers of the players and the DLNA control panel.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Seconds of a DLNA time "H:MM:SS" (or "MM:SS", "SS"; a fraction such as "0:01:02.500"
     * is dropped). 0 for an empty or unreadable time such as "NOT_IMPLEMENTED".
     */
    public static int getRealTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        String[] parts = time.trim().split(":");
        int seconds = 0;
        try {
            for (String part : parts) {
                int dot = part.indexOf('.');
                String whole = dot >= 0 ? part.substring(0, dot) : part;
                seconds = seconds * 60 + Integer.parseInt(whole.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    /** {@code value} clamped into [min, max]. */
    public static int getValueInSection(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
}
