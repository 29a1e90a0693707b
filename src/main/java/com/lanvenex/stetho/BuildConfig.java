package com.lanvenex.stetho;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean IS_DEBUG_LOG_OPEN = false;
  public static final String APPLICATION_ID = "com.lanvenex.stetho";
  public static final String BUILD_TYPE = "release";
  public static final String BK_CI_BUILD_ID = "";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.6.2.6";
  public static final boolean IS_NEW_BUGLY = false;
  public static final String AIAGENT_VERSION = "8.8.0.7";
  public static final boolean IS_BUILT_BY_RDM = true;
  public static final boolean MINI_APP_BY_RDM = false;
}
