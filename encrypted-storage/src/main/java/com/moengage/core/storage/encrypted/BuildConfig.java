package com.moengage.core.storage.encrypted;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.moengage.core.storage.encrypted";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "partner";
  public static final String MOENGAGE_ENCRYPTED_STORAGE_VERSION = "2.1.0";
}
