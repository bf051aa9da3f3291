package com.evrevio.worker;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evrevio.worker";
  public static final String BUILD_TYPE = "release";
  public static final String API_ORIGIN = "https://www.worker-api.example";
  public static final boolean IS_TEST = false;
  public static final String VERSION_NAME = "0.15";
  public static final int VERSION_CODE = 15;
}
