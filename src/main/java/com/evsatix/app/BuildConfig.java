package com.evsatix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cfpradio.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.18";
  public static final boolean SELF_UPDATE = true;
}
