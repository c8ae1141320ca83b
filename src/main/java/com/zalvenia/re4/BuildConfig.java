package com.zalvenia.re4;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zalvenia.re4";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 21;
    public static final String VERSION_NAME = "1.2";
    public static final boolean ONLINE_UPDATES = true;
    public static final boolean BETA = false;
    public static final String BETA_TRACK = "";
    public static final String BETA_LABEL = "";
    public static final boolean DEV = false;
    public static final boolean CHEATS = true;
}
