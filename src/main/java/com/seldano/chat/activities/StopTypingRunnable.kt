/*
 * Clears the typing indicator in ChatActivity when a stop-typing event arrives for the room the
 * current doctor is in.
 */
package com.seldano.chat.activities

import android.util.Log
import com.seldano.chat.domain.entitesextensions.DoctorUtils

private const val TAG = "ChatActivity"

class StopTypingRunnable(
    private val listener: ChatActivity.OnStopTypingListener,
    private val roomId: Int
) : Runnable {
    override fun run() {
        try {
            Log.i(TAG, "OnStopTypingListener")
            // Events for other rooms, or events that arrive before the doctor has a room id, are
            // ignored.
            if (DoctorUtils.getRoomId(listener.activity.doctor) != null &&
                roomId == DoctorUtils.getRoomId(listener.activity.doctor)
            ) {
                listener.activity.removeTyping()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
