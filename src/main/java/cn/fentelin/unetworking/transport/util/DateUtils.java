/*
 * Converts timestamp strings in three fixed layouts into epoch milliseconds, using formatters
 * built once in the static block and shared by all calls. Each converter returns 0 for null or
 * empty input and, after logging, for text that fails to parse.
 */
package cn.fentelin.unetworking.transport.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class DateUtils {
    private static SimpleDateFormat dropBoxformat;
    private static SimpleDateFormat tencentCloudformat;
    private static SimpleDateFormat sugarSyncformat;
    static {
        dropBoxformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dropBoxformat.setTimeZone(TimeZone.getTimeZone("UTC"));

        tencentCloudformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
        tencentCloudformat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // This pattern has no zone field, so the wall time is read as UTC before
        // getSugarSyncMillisecond adds its offset hours.
        sugarSyncformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sugarSyncformat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * DropBox转化时间 ps: 需要将nas时间转化成UTC时间
     * @return 毫秒单位的时间
     */
    public static long getDropboxMillisecond(String time) {
        long mill = 0;
        if(TextUtils.isEmpty(time)) {
            return mill;
        }
        try {
            // Input must end in a literal Z and carry no fractional seconds; the result is read as
            // UTC.
            mill = dropBoxformat.parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return mill;
    }

    /**
     * 腾讯云转化时间 ps: 需要将nas时间转化成UTC时间
     * @return 毫秒单位的时间
     */
    public static long getTencentCloudMillisecond(String time) {
        long mill = 0;
        if(TextUtils.isEmpty(time)) {
            return mill;
        }
        // Turns the Z into " UTC" so the pattern's space-then-zone field parses it as a zone name;
        // the milliseconds field must be present.
        String utc = time.replace("Z", " UTC");
        try {
            mill = tencentCloudformat.parse(utc).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return mill;
    }

    /**
     * SugarSync转化时间 ps: 需要将nas时间转化成UTC时间
     * @return 毫秒单位的时间
     */
    public static long getSugarSyncMillisecond(String time) {
        long mill = 0;
        if(TextUtils.isEmpty(time)) {
            return mill;
        }
        try {
            // The first 19 characters are the date-time; the two characters at positions 24 and 25
            // are read as whole hours and added, so "08" there adds 28,800,000 ms. A string too
            // short or a non-numeric hour throws, is caught by the outer handler, and leaves 0.
            String date = time.substring(0, 19);
            int hour = Integer.parseInt(time.substring(24, 26));
            try {
                mill = sugarSyncformat.parse(date).getTime() + hour * 3600 * 1000;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mill;
    }
}
