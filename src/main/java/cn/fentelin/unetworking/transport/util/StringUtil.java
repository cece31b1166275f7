/*
 * String helpers that strip a repeated prefix or suffix.
 */
package cn.fentelin.unetworking.transport.util;

public final class StringUtil {

    private StringUtil() {
    }

    /** Removes every leading repetition of toTrim. */
    public static String trimStart(String s, String toTrim) {
        // An empty toTrim is refused because every string starts with it and the loop would never
        // end. Example: trimStart("//a/", "/") gives "a/".
        if (s == null || toTrim == null || toTrim.isEmpty()) {
            return s;
        }
        while (s.startsWith(toTrim)) {
            s = s.substring(toTrim.length());
        }
        return s;
    }

    /** Removes every trailing repetition of toTrim. */
    public static String trimEnd(String s, String toTrim) {
        if (s == null || toTrim == null || toTrim.isEmpty()) {
            return s;
        }
        while (s.endsWith(toTrim)) {
            s = s.substring(0, s.length() - toTrim.length());
        }
        return s;
    }
}
