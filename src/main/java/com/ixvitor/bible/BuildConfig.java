package com.ixvitor.bible;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ixvitor.bible";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "2.3.202-beta";
    public static final int VERSION_CODE = 465;
    public static final String UPDATE_SERVER_URL = "https://downloads.example";
    public static final String UPDATE_MANIFEST_PATH = "/apks/Bible-version.json";
    public static final String UPDATE_APK_FILE_NAME = "Bible.apk";
    public static final String UPDATE_APK_PATH = "/apks/Bible.apk";
    public static final boolean PLAY_STORE_DISTRIBUTION = false;
}
