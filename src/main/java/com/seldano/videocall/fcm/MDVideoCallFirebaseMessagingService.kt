/*
 * Receives Firebase Cloud Messaging messages and hands each one to VideoCallClient.handlePush
 * through the companion function. That function takes a nullable message and any Context, so it
 * can also be called from outside this service.
 */
package com.seldano.videocall.fcm

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.seldano.videocall.VideoCallClient

class MDVideoCallFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.i("FCMVideoCall", "onMessageReceived() Push received on video call library")
        // The two arguments select the companion function, not a recursive call to this override.
        onMessageReceived(remoteMessage, this)
    }

    companion object {
        /**
         * Called when message is received.
         * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
         */
        fun onMessageReceived(remoteMessage: RemoteMessage?, context: Context) {
            Log.i("FCMVideoCall", "onMessageReceived() Push received on video call library")
            VideoCallClient.handlePush(remoteMessage, context)
        }
    }
}
