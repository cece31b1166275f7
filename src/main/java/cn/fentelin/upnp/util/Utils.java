package cn.fentelin.upnp.util;

/**
 * Helpers of the DLNA screens.
 */
public final class Utils {

    private Utils() {
    }

    public static boolean isNull(Object obj) {
        return obj == null;
    }
}
