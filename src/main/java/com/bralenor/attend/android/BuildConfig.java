package com.bralenor.attend.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bralenor.prescreen1.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prescreen";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.0.17";
}
