package com.mirodex.sc01remote;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.mirodex.sc01remote";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1000;
    public static final String VERSION_NAME = "1.011";
    public static final String APP_CAPTION = "Android Serial Display V1.011";
    public static final String APP_TITLE = "Android Serial Display";
    public static final String APP_REVISION = "V1.011";
}
