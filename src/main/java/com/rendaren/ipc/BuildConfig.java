package com.rendaren.ipc;

import com.talranex.common.tools.ETVersion;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rendaren.kopa_wifi_lab";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "KopaWiFiLab";
  public static final int VERSION_CODE = 204;
  public static final String VERSION_NAME = "6.4";

  //oem code
  public static final ETVersion.OEM OEM_CODE = ETVersion.OEM.kopa_wifi_lab;
}
