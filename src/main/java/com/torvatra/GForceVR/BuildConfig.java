package com.torvatra.GForceVR;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torvatra.GForceVR.GForceVR";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm7";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "2.1";
}
