package com.sylevik.sdk;

public final class BuildConfig {
  @Deprecated
  public static final String APPLICATION_ID = "com.sylevik.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "12.9.1";
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.sylevik.sdk";
  public static final String API_ENDPOINT = "https://in.data.analytics.example/api/v1";
  public static final String SYLEVIK_ENV = "PROD";
  public static final long BUILD_TIME = 1751889064204L;
  public static final String GIT_INFO = "546eeadd.develop";
}
