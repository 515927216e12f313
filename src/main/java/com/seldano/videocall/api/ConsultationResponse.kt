package com.seldano.videocall.api

import com.squareup.moshi.Json
import java.util.Date

/**
 * The payload sits under a top-level "data" key, and only that key is read.
 */
data class ConsultationResponse (
    val data: Consultation
) {
    data class Consultation (
        val id: Int,
        val status: String,
        @field:Json(name = "professional_hash") val professionalHash: String? = null,
        @field:Json(name = "room_id") val roomId: String? = null,
        @field:Json(name = "customer_hash") val customerHash: String? = null,
        @field:Json(name = "assigned_at") val assignedAt: Date? = null,
        @field:Json(name = "cancelled_at") val cancelledAt: Date? = null,
        @field:Json(name = "finished_at") val finishedAt: Date? = null,
        @field:Json(name = "workflow") val workflow: String? = null
    )
}
