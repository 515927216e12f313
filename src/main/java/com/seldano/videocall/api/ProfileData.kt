/*
 * Profile payload whose JSON video_call key maps to a required Boolean.
 */
package com.seldano.videocall.api

import com.squareup.moshi.Json

data class ProfileData(
    val features: Features
) {
    data class Features(
        @Json(name = "video_call")
        val videoCallPermission: Boolean
    )
}
