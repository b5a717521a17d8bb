package com.galberen.skyqlz;

/**
 * Automatically generated file. Do not modify!
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galberen.skyqlz";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "qlz";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.0";
}
