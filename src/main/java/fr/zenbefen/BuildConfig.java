package fr.zenbefen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "fr.zenbefen.blueeobalise";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "android50Batiment";
  public static final int VERSION_CODE = 20471503;
  public static final String VERSION_NAME = "4.7.15";
  // Fields from product flavor: android50
  public static final String FLAVOR_androidversion = "android50";
  // Fields from product flavor: batiment
  public static final String FLAVOR_publique = "batiment";
}
