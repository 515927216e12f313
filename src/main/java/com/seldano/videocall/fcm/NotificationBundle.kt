/*
 * Holds a notification's optional message and image URL, plus its channel and integer priority.
 */
package com.seldano.videocall.fcm

data class NotificationBundle(
    val message: String?, val imageUrl: String?, val channel: String, val priority: Int
)
