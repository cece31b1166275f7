package cn.fentelin.unetworking.transport.carddav.utils;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "at.bitfire.davdroid";
    public final static String FLAVOR = "standard";
    public final static String BUILD_TYPE = "debug";
    public final static int VERSION_CODE = 217;
    public final static String VERSION_NAME = "1.11.2-beta2-ose";

    public static final long buildTime = 1525939927792L;
    public static final boolean customCerts = true;
}
