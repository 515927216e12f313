/*
 * Server-side app settings; every field is nullable with a null default, so a body missing any key
 * still parses and leaves that property null.
 */
package com.seldano.videocall.api

import com.squareup.moshi.Json

data class Configuration(@Json(name = "min_app_version") val minAppVersion: String? = null,
                         @Json(name = "payment_with_google") val paymentWithGoogle: Boolean? = null,
                         @Json(name = "show_sms_login") val showSmsLogin: Boolean? = null,
                         @Json(name = "welcome_message_professionals") val welcomeMessageProfessionals: String? = null)
