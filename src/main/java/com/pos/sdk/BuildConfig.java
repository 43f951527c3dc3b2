package com.pos.sdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.pos.sdk";
    public static final String BUILD_TYPE = "release";
    public static final int SDK_VERSION_CODE = 20241227;
    public static final String SDK_VERSION_NAME = "2.3.13";
}
