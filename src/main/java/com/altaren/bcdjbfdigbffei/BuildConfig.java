package com.altaren.bcdjbfdigbffei;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.altaren.bcdjbfdigbffei";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1743811276;
  public static final String VERSION_NAME = "12.15.20250404";
}
