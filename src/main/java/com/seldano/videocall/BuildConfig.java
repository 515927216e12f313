package com.seldano.videocall;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String CA_MD_1 = "sha256/EV9p8vIn3Hymg3bGIgbfRjnrnqGZ0BK4/iXJKtzJNLQ=";
  public static final String CA_MD_1_DEV = "sha256/MofnIEjUHZTreFnZIfryhLxHawXP9waciakllcjKgKw=";
  public static final String CA_MD_1_STAGING = "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=";
  public static final String CA_MD_2 = "sha256/4a6cPehI7OG6cuDZka5NDZ7FR8a60d3auda+sKfg4Ng=";
  public static final String CA_MD_2_DEV = "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=";
  public static final String CA_MD_2_STAGING = "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=";
  public static final String CA_MD_3 = "sha256/x4QzPSC810K5/cMjb05Qm4k3Bw5zBn4lTdO/nEW/Td4=";
  public static final String CA_MD_3_DEV = "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=";
  public static final String CA_MD_3_STAGING = "sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I==";
  public static final String CA_MD_4_DEV = "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=";
  public static final String CA_MEDIPREMIUM = "sha256/4a6cPehI7OG6cuDZka5NDZ7FR8a60d3auda+sKfg4Ng=";
  public static final String VC_VERSION_NAME = "1.10.0";
  public static final String opentok_api_key_dev = "YOUR_OPENTOK_API_KEY_DEV";
  public static final String opentok_api_key_prod = "YOUR_OPENTOK_API_KEY_PROD";
  public static final String opentok_api_key_staging = "YOUR_OPENTOK_API_KEY_STAGING";
  public static final String url_consultations_dev = "https://consultations.dev.seldano.com";
  public static final String url_consultations_prod = "https://consultations.seldano.com";
  public static final String url_consultations_staging = "https://consultations.staging.seldano.com";
  public static final String url_customer_dev = "https://customer.dev.seldano.com";
  public static final String url_customer_prod = "https://customer.seldano.com";
  public static final String url_customer_staging = "https://customer.staging.seldano.com";
  public static final String url_notifications_dev = "https://notifications.dev.seldano.com";
  public static final String url_notifications_prod = "https://notifications.seldano.com";
  public static final String url_notifications_staging = "https://notifications.staging.seldano.com";
  public static final String LIBRARY_PACKAGE_NAME = "com.seldano.videocall";
}
