/*
 * Request body naming the calling component and an optional version, serialized with Moshi.
 */
package com.seldano.videocall.api

import com.squareup.moshi.Json

internal data class VcBody(
        @Json(name="component") val component: String = "sdk-videocall-android",
        @Json(name="version") val version: String? = null
)
