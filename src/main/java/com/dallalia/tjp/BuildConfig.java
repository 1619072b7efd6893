package com.dallalia.tjp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dallalia.tjp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 171;
  public static final String VERSION_NAME = "1.7.1";
  public static final String OAK = "YOUR_APP_KEY";
  public static final String UTSVersion = "43453931383630";
}
