/*
 * Handles a received message list by syncing it into ChatActivity, then flushing any pending
 * outgoing and incoming message, then possibly drawing a one-time offline notice. An exception
 * stops the remaining steps and is only printed.
 */
package com.seldano.chat.activities

import android.util.Log
import com.seldano.chat.R
import com.seldano.chat.activities.base.BaseActivity
import com.seldano.chat.data.Message
import org.json.JSONArray

private const val TAG = "ChatActivity"

class MessageListRunnable(
    private val listener: ChatActivity.OnMessageListListener,
    private val messages: JSONArray
) : Runnable {
    override fun run() {
        try {
            Log.i(TAG, "onMessageList() " + messages.length() + " received")
            listener.activity.syncMessages(messages)
            // The pending outgoing message is cleared after sending, so a later list event does
            // not send it again.
            if (listener.activity.outgoingMessage != null) {
                listener.activity.sendMessage(listener.activity.outgoingMessage!!)
                listener.activity.outgoingMessage = null
            }
            if (listener.activity.incomingMessage != null) {
                BaseActivity.receiveMessage(
                    listener.activity,
                    listener.activity.doctor.hash, listener.activity.incomingMessage
                )
                listener.activity.incomingMessage = null
            }
            // offlineAlertShown is set before the status check, so the notice is considered only
            // on the first list, even if the doctor goes offline later.
            if (!listener.activity.offlineAlertShown) {
                listener.activity.offlineAlertShown = true
                if (listener.activity.doctor.status == "offline") {
                    listener.activity.drawMessage(
                        Message.Builder()
                            .type(8)
                            .string(listener.activity.getString(R.string.seldano_chat_offline_alert))
                            .time(System.currentTimeMillis())
                            .build()
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
