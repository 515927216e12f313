/*
 * Moshi model for the current-consultation reply. data may be null; when it is present, it bundles
 * the shared consultation with optional professional details and Tokbox session identifiers.
 */
package com.seldano.videocall.api

import com.squareup.moshi.Json

data class CurrentConsultationResponse (
    val data: CurrentConsultation?
) {
    data class CurrentConsultation (
        @Json(name = "video_consultation") val videoConsultation: ConsultationResponse.Consultation,
        val professional: Professional?,
        val tokbox: Tokbox?
    ) {
        data class Professional(
            val name: String?,
            val description: String?,
            val avatar: String?
        )
        /**
         * Unlike Professional, all three fields here are non-null with no defaults.
         */
        data class Tokbox (
            @Json(name = "video_call_id") val callId: Int,
            @Json(name = "session_id") val sessionId: String,
            @Json(name = "token_id") val tokenId: String
        )
    }
}
