package com.ixreno.contro.gearphone;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.telrotra.contro.gearphone";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 58;
  public static final String VERSION_NAME = "1.4.58";
  // Fields from build type: debug
  public static final String BASE_URL = "http://203.0.113.10";
}
