package com.lanbevo.citypizza.CityPizza;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lanbevo.citypizza.CityPizza.Origini";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "origini";
  public static final int VERSION_CODE = 83;
  public static final String VERSION_NAME = "2.8";
}
