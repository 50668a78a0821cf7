package com.pridara.pra_vender;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pridara.pra_vender_jequiti";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Marca_Jequiti";
  public static final int VERSION_CODE = 75;
  public static final String VERSION_NAME = "3.7.5";

  public static final boolean app_is_multimarca = false;
}
