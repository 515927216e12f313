/*
 * One app installation as Moshi maps it from snake_case JSON: identity, platform, app and device
 * details, locale, referral attribution and timestamps. Properties with a default of null may be
 * left out, while installationGuid, osName, osVersion, appVersion, deviceModel, createdAt and
 * updatedAt have no default.
 */
package com.seldano.videocall.api

import com.squareup.moshi.Json
import java.util.Date

data class Installation(

    @Json(name = "installation_guid")
    val installationGuid: String,

    @Json(name = "os_name")
    val osName: OSName,

    @Json(name = "os_version")
    val osVersion: String,

    @Json(name = "app_version")
    val appVersion: String,

    @Json(name = "device_id")
    val deviceId: String? = null,

    @Json(name = "device_model")
    val deviceModel: String,

    @Json(name = "language_code")
    val languageCode: String? = null,

    @Json(name = "country_code")
    val countryCode: String? = null,

    @Json(name = "remote_address")
    val remoteAddress: String? = null,

    val referrer: String? = null,

    @Json(name = "referrer_source")
    val referrerSource: String? = null,

    @Json(name = "referrer_medium")
    val referrerMedium: String? = null,

    @Json(name = "referrer_content")
    val referrerContent: String? = null,

    @Json(name = "referrer_campaign")
    val referrerCampaign: String? = null,

    @Json(name = "active_at")
    val activeAt: Date? = null,

    @Json(name = "created_at")
    val createdAt: Date,

    @Json(name = "updated_at")
    val updatedAt: Date,
) {

    /**
     * OS names are carried as the lowercase strings "android" and "ios"; any other value has no
     * matching constant.
     */
    enum class OSName {
        @Json(name = "android")
        ANDROID,

        @Json(name = "ios")
        IOS,
    }
}
