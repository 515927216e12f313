package com.seldano.videocall.api

import com.squareup.moshi.Json

/**
 * Data class that represent the response for features
 */
internal data class UserDataResponse(val data: UserData) {

    /**
     * features may be absent from the payload, so it is nullable.
     */
    internal data class UserData(@Json(name = "features") val features: Features?) {

        internal data class Features(@Json(name = "video_call") val videoCall: Boolean)
    }
}
