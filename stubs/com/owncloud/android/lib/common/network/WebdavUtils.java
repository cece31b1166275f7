// Replacement for the ownCloud Android library (not served by any registry): WebDAV path and date helpers.
package com.owncloud.android.lib.common.network;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Percent-encoding of remote paths and parsing of WebDAV dates. */
public final class WebdavUtils {

    private static final String[] DATE_FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss zzz",   // RFC 1123 (getlastmodified)
            "EEEE, dd-MMM-yy HH:mm:ss zzz",    // RFC 850
            "EEE MMM d HH:mm:ss yyyy",         // asctime
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",    // ISO 8601 (creationdate)
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
    };

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private WebdavUtils() {
    }

    /** Percent-encodes every segment of the path (UTF-8), keeping the "/" separators. */
    public static String encodePath(String remotePath) {
        if (remotePath == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = remotePath.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder(bytes.length + 16);
        for (byte b : bytes) {
            int c = b & 0xff;
            // Unlike the ownCloud library, which encodes with Android's Uri.encode(path, "/") and
            // puts a "/" in front of any path that lacks one, this stub adds no leading "/" and
            // also percent-encodes "!", "'", "(", ")" and "*", which Uri.encode leaves as they
            // are.
            if (isUnreserved(c) || c == '/') {
                sb.append((char) c);
            } else {
                sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0x0f]);
            }
        }
        return sb.toString();
    }

    private static boolean isUnreserved(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '-' || c == '.' || c == '_' || c == '~';
    }

    /** Decodes %XX sequences as UTF-8; "+" stays "+", malformed escapes are kept as they are. */
    public static String decodePath(String encoded) {
        if (encoded == null || encoded.indexOf('%') < 0) {
            return encoded;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(encoded.length());
        int i = 0;
        int n = encoded.length();
        while (i < n) {
            char ch = encoded.charAt(i);
            if (ch == '%' && i + 2 < n && hexValue(encoded.charAt(i + 1)) >= 0
                    && hexValue(encoded.charAt(i + 2)) >= 0) {
                out.write((hexValue(encoded.charAt(i + 1)) << 4) | hexValue(encoded.charAt(i + 2)));
                i += 3;
            } else {
                // copy one (possibly supplementary) character as UTF-8
                int cp = encoded.codePointAt(i);
                byte[] raw;
                try {
                    raw = new String(Character.toChars(cp)).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
                out.write(raw, 0, raw.length);
                i += Character.charCount(cp);
            }
        }
        try {
            return out.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    /** Parses an HTTP / WebDAV date; null if no known format matches. */
    public static Date parseResponseDate(String date) {
        if (date == null) {
            return null;
        }
        String value = date.trim();
        for (String format : DATE_FORMATS) {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            sdf.setLenient(false);
            try {
                return sdf.parse(value);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
