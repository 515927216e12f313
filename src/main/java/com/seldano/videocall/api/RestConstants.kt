/*
 * REST path fragments for auth and push tokens, plus public per-environment values for dev,
 * staging and prod: base URLs for the consultations, customer and notification services, and
 * OpenTok API keys.
 */
package com.seldano.videocall.api

//Paths
internal const val API_PATH_AUTH_LOGIN = "api/v3/auth/login"
/**
 * Paths have no leading slash, so Retrofit resolves them against the base URL's path.
 */
internal const val API_PATH_AUTH_REFRESH = "api/v3/auth/refresh"
internal const val API_PATH_AUTH_LOGOUT = "api/v3/auth/logout"
internal const val API_PATH_PUSH_TOKENS = "api/v1/push/tokens"
internal const val API_PATH_PUSH_TOKENS_BY_TOKEN = "$API_PATH_PUSH_TOKENS/{token}"


//Main urls
public const val CONSULTATIONS_URL_DEV =
    "https://consultations.dev.telehealth.example"
public const val CONSULTATIONS_URL_STAGING = "https://consultations.staging.telehealth.example"
public const val CONSULTATIONS_URL_PROD = "https://consultations.telehealth.example"

/**
 * The _DEV, _STAGING and _PROD suffixes match across URLs and keys, so one environment choice
 * picks a set.
 */
public const val CUSTOMER_URL_DEV =
    "https://customer.dev.telehealth.example"
public const val CUSTOMER_URL_STAGING = "https://customer.staging.telehealth.example"
public const val CUSTOMER_URL_PROD = "https://customer.telehealth.example"

public const val NOTIFICATIONS_URL_DEV =
    "https://notifications.dev.telehealth.example"
public const val NOTIFICATIONS_URL_STAGING =
    "https://notifications.staging.telehealth.example"
public const val NOTIFICATIONS_URL_PROD = "https://notifications.telehealth.example"

public const val OPENTOK_API_KEY_DEV = "YOUR_OPENTOK_API_KEY_DEV"
public const val OPENTOK_API_KEY_STAGING = "YOUR_OPENTOK_API_KEY_STAGING"
public const val OPENTOK_API_KEY_PROD = "YOUR_OPENTOK_API_KEY_PROD"
