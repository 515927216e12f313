/*
 * Request body naming a professional hash and a version, with component defaulting to a fixed
 * identifier.
 */
package com.seldano.videocall.api

import com.squareup.moshi.Json

data class OneToOneVcBody(
    @Json(name = "professional_hash")
    val professionalHash: String? = null,
    @Json(name = "component")
    val component: String = "sdk-videocall-android",
    @Json(name = "version")
    val version: String? = null
)
