package com.garvoto.dmrcot;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.garvoto.dmrcot";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "civ";
  public static final int VERSION_CODE = 1746432115;
  public static final String VERSION_NAME = "1.0 (65b40bf2) - [5.3.0]";
  public static final String ATAK_PACKAGE_NAME = "com.atakmap.app.civ";
}
