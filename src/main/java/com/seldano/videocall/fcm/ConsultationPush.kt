/*
 * Moshi-parsed shape of a consultation push, with the JSON key deep_link mapped to deepLink and a
 * nested professional record.
 */
package com.seldano.videocall.fcm

import com.squareup.moshi.Json

data class ConsultationPush(
        val module: String,
        val type: String?,
        @Json(name = "deep_link") val deepLink: String?,
        val professional: Professional
) {

    data class Professional(
            val name: String?,
            val description: String?,
            val avatar: String?
    )
}
