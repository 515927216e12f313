package com.seldano.videocall.fcm

/**
 * Receives what FCMHandler decides for each push; the pre-call screen registers itself.
 */
interface FcmHandlerListener {
    fun onCallCancelledFromProfessional()

    fun onVideoCallPushNotificationReceiveInForeground()

    fun loadNotificationAvatar(notificationBundle: NotificationBundle?)
}
