package com.belveZa.parlonsFr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sampledev.parlonsFr";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30603;
  public static final String VERSION_NAME = "3.6.3";
}
