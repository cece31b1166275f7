package cn.fentelin.udrive.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time texts shown in file, task and history lists.
 */
public class TimeUtil {

    private static final String MODIFY_TIME_PATTERN = "yyyy-MM-dd HH:mm";

    /**
     * Modification / finish time of a file or task, e.g. "2021-03-05 14:07";
     * "" when the time is unknown (0 or negative).
     */
    public static String getModifyTimeFormat(long timeMillis) {
        if (timeMillis <= 0) {
            return "";
        }
        return new SimpleDateFormat(MODIFY_TIME_PATTERN, Locale.getDefault()).format(new Date(timeMillis));
    }

    /** A play position in ms as "HH:mm:ss", e.g. 3723000 -> "01:02:03". */
    public static String mm2hsm(int millis) {
        long seconds = Math.max(0, millis) / 1000L;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
