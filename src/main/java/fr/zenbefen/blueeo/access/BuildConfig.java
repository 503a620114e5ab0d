package fr.zenbefen.blueeo.access;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "fr.zenbefen.blueeo.access";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "android50";
  public static final int VERSION_CODE = 20471301;
  public static final String VERSION_NAME = "";
}
