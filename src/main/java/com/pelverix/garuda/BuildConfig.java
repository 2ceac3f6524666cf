package com.pelverix.garuda;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.pelverix.garuda";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.22";
    public static final int VERSION_CODE = 22;
    public static final String SITE_URL = "https://www.vendor.example/garuda";
    public static final boolean DEBUG = false;
}
