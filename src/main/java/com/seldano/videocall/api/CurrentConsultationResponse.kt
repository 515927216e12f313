package com.seldano.videocall.api

import com.squareup.moshi.Json

data class CurrentConsultationResponse (
    val data: CurrentConsultation?
) {
    data class CurrentConsultation (
        @field:Json(name = "video_consultation") val videoConsultation: ConsultationResponse.Consultation,
        val professional: Professional?,
        val tokbox: Toxbox?
    ) {
        data class Professional(
            val name: String?,
            val description: String?,
            val avatar: String?
        )
        data class Toxbox (
            @field:Json(name = "video_call_id") val callId: Int,
            @field:Json(name = "session_id") val sessionId: String,
            @field:Json(name = "token_id") val tokenId: String
        )
    }
}
