package net.brisavia.android.mtg;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.brisavia.android.mtgpro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 2073;
  public static final String VERSION_NAME = "6.3.13";
  public static final int DB_VERSION = 165;
}
