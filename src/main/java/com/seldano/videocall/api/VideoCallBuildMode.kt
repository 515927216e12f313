package com.seldano.videocall.api

/**
 * The environment the module talks to; EnvironmentSelector maps each one to its hosts.
 */
enum class VideoCallBuildMode {
    DEV,
    STAGING,
    PROD
}
