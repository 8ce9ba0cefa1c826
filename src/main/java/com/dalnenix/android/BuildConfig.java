package com.dalnenix.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalnenix.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.4.7";
  public static final int VERSION_CODE = 40407;
}
