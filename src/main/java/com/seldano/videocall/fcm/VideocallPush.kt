/*
 * Models a video-call push payload read from JSON with Moshi. Its nested types carry the optional
 * title and body text and the call's token, session and numeric call identifiers.
 */
package com.seldano.videocall.fcm

import com.squareup.moshi.Json

data class VideocallPush(
    val module: String,
    val type: String?,
    val message: VideoCallPushMessage?,
    @Json(name = "deep_link") val deepLink: String?,
    val tokbox: Videocall,
    val professional: ConsultationPush.Professional
) {
    data class VideoCallPushMessage(
        @Json(name = "title") val title: String?,
        @Json(name = "body") val body: String?,
    )

    /**
     * All three identifiers are non-nullable, unlike the title and body.
     */
    data class Videocall(
        @Json(name = "token_id") val tokenId: String,
        @Json(name = "session_id") val sessionId: String,
        @Json(name = "video_call_id") val videoCallId: Int,
    )
}
