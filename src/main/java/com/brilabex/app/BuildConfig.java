package com.brilabex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brilabex.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.6";
  public static final String STORE_CHANNEL = "direct";
}
