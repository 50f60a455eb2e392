package gg.torvidor.client;

/** Build-time constants. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "gg.torvidor.client";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 502;
    public static final String VERSION_NAME = "0.5.2";
    /** Microsoft client id for sign-in. */
    public static final String MS_CLIENT_ID = "00000000-0000-0000-0000-000000000000";
    /** API base URL. */
    public static final String API_BASE = "https://api.launcher.example/v1";
    public static final String MC_VERSION = "26.3";
}
