package vip.newtools.app;

public final class BuildConfig {
    public static final String VERSION_NAME = "1.1.4";
    public static final int VERSION_CODE = 7;

    /** 线上后台地址。 */
    public static final String API_BASE_URL = "https://backend.example";
    public static final String APPLICATION_ID = "vip.newtools.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
