package com.moengage.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.moengage.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "citi";
  public static final String MOENGAGE_CORE_VERSION = "7.5.0";
}
