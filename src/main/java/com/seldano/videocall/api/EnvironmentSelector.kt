/*
 * Process-wide endpoint settings. setTarget must run before getVideoCallTargetEnvironment, or
 * before any resolver that finds serverUrl null, because reading the lateinit targetEnvironment
 * earlier throws UninitializedPropertyAccessException. Each resolver returns serverUrl when it is
 * set, and otherwise maps the target to that service's host.
 */
package com.seldano.videocall.api

object EnvironmentSelector {

    private lateinit var targetEnvironment: VideoCallBuildMode

    /**
     * When set, every service is reached at this one base URL instead of the target's hosts.
     */
    var serverUrl: String? = null

    fun setTarget(target: VideoCallBuildMode) {
        this.targetEnvironment = target
    }

    fun getVideoCallTargetEnvironment(): VideoCallBuildMode {
        return this.targetEnvironment
    }

    fun targetToConsultationsEnvironment(): String {
        // Checked first, so an override works even before setTarget has been called, and all three
        // resolvers then return the same string.
        serverUrl?.let { return it }
        // This when has no else branch, so it compiles only while every VideoCallBuildMode is
        // mapped, and a new mode must be added to all three resolvers.
        return when(this.targetEnvironment) {
            VideoCallBuildMode.DEV -> "https://consultations.dev.vendor.example"
            VideoCallBuildMode.STAGING -> "https://consultations.staging.vendor.example"
            VideoCallBuildMode.PROD -> "https://consultations.vendor.example"
        }
    }

    fun targetToCustomerEnvironment(): String {
        serverUrl?.let { return it }
        return when(this.targetEnvironment) {
            VideoCallBuildMode.DEV -> "https://customer.dev.vendor.example"
            VideoCallBuildMode.STAGING -> "https://customer.staging.vendor.example"
            VideoCallBuildMode.PROD -> "https://customer.vendor.example"
        }
    }

    fun targetToNotificationsEnvironment(): String {
        serverUrl?.let { return it }
        return when(this.targetEnvironment) {
            VideoCallBuildMode.DEV -> "https://notifications.dev.vendor.example"
            VideoCallBuildMode.STAGING -> "https://notifications.staging.vendor.example"
            VideoCallBuildMode.PROD -> "https://notifications.vendor.example"
        }
    }
}
