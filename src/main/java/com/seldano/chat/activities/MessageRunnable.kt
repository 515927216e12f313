/*
 * Shows an incoming message in ChatActivity after clearing the typing indicator. For doctors whose
 * app_role id is 3 or 5, it counts their messages in the shared Repository and triggers a passive
 * rating request.
 */
package com.seldano.chat.activities

import android.util.Log
import com.seldano.chat.SeldaNoClient
import com.seldano.chat.data.Repository
import org.json.JSONObject

private const val TAG = "ChatActivity"

class MessageRunnable(private val listener: ChatActivity.OnMessageListener, private val message: JSONObject) : Runnable {
    override fun run() {
        try {
            Log.i(TAG, "onMessage")
            listener.activity.removeTyping()
            listener.activity.addMessage(message, true)
            if (listener.activity.doctor.app_role?.id == 3 ||
                listener.activity.doctor.app_role?.id == 5
            ) {
                val instance = Repository.instance
                if (instance != null) {
                    // The check below uses the value read before the increment: starting from 0,
                    // the 17th counted message sees 16, so the counter resets and the rating is
                    // requested; without a rating listener the counter is never reset.
                    val messageCounter: Long = instance.messageFromDoctorCounter
                    instance.messageFromDoctorCounter = messageCounter + 1
                    // Once enough doctor messages arrived, reset the counter and ask for a passive rating
                    if (messageCounter >= 16) {
                        if (SeldaNoClient.instance != null &&
                            SeldaNoClient.instance?.ratingRequestListener != null
                        ) {
                            instance.messageFromDoctorCounter = 0
                            SeldaNoClient.instance?.ratingRequestListener?.onPassiveRatingRequest()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
