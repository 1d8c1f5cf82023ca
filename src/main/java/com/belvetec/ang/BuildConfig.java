package com.belvetec.ang;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belvetec.ang.fdroid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fdroid";
  public static final String DISTRIBUTION = "F-Droid";
  public static final int VERSION_CODE = 5075300;
  public static final String VERSION_NAME = "2.3.13";
}
