package com.synovio.weather;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.synovio.weather";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "com_synovio_weather";
    public static final int VERSION_CODE = 724;
    public static final String VERSION_NAME = "";
}
