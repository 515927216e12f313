package com.seldano.videocall.fcm

/**
 * Display posts a notification, NotDisplay opens the call in the app, NotHandle ignores a repeat.
 */
enum class VideoCallPushNotificationState {
    Display,
    NotDisplay,
    NotHandle
}
