/*
 * Mirrors StopTypingRunnable by showing the typing indicator in ChatActivity only when the event's
 * room id matches the doctor's stored room id. A mismatch or an unset room id leaves the view
 * unchanged.
 */
package com.seldano.chat.activities

import android.util.Log
import com.seldano.chat.domain.entitesextensions.DoctorUtils

private const val TAG = "ChatActivity"

class TypingRunnable(private val listener: ChatActivity.OnTypingListener, private val roomId: Int) : Runnable {
    override fun run() {
        try {
            Log.i(TAG, "onTyping")
            if (DoctorUtils.getRoomId(listener.activity.doctor) != null &&
                roomId == DoctorUtils.getRoomId(listener.activity.doctor)
            ) {
                listener.activity.addTyping()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
