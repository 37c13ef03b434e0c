package com.app.urbanhello;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.app.urbanhello";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "universal";
  public static final int VERSION_CODE = 84;
  public static final String VERSION_NAME = "2.8.7.7";
}
