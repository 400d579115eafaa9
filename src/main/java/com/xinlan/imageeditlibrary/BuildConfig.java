package com.xinlan.imageeditlibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.xinlan.imageeditlibrary";
  public static final String BUILD_TYPE = "release";
}
