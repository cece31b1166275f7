package cn.fentelin.udrive;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "cn.fentelin.udrive";
    public final static String BUILD_TYPE = "release";
    public final static int VERSION_CODE = 74;
    public final static String VERSION_NAME = "1.4.2";
}
