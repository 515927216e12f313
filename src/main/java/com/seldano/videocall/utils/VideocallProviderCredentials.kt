/*
 * Maps the build mode given to setTarget to the key string that VideoCallActivity passes to the
 * OpenTok session. setTarget must run first; otherwise reading the lateinit field throws.
 */
package com.seldano.videocall.utils

import com.seldano.videocall.api.VideoCallBuildMode

internal object VideocallProviderCredentials {
    private lateinit var targetEnvironment: VideoCallBuildMode

    fun setTarget(target: VideoCallBuildMode) {
        targetEnvironment = target
    }

    fun targetToVideoCallProviderEnvironment(): String {
        return when (targetEnvironment) {
            VideoCallBuildMode.PROD -> "YOUR_PROD_API_KEY"
            VideoCallBuildMode.DEV -> "YOUR_DEV_API_KEY"
            VideoCallBuildMode.STAGING -> "YOUR_STAGING_API_KEY"
        }
    }
}
