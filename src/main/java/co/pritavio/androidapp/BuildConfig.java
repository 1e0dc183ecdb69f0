package co.pritavio.androidapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "co.pritavio.androidapp.neurocrine";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "neurocrine";
  public static final int VERSION_CODE = 226;
  public static final String VERSION_NAME = "1.11.16";
}
