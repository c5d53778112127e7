package com.solrafen.snappii.ads;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solrafen.snappii.ads";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "noads";
  public static final String VERSION_NAME = "";
  public static final int VERSION_CODE = -1;
}
