/*
 * Requests message history once the socket reports that a room was entered.
 */
package com.seldano.chat.activities

import android.util.Log
import com.seldano.chat.domain.entitesextensions.DoctorUtils

private const val TAG = "ChatActivity"

class EnterRoomRunnable(
    private val listener: ChatActivity.OnEnterRoomListener,
    private val roomId: Int
) : Runnable {
    override fun run() {
        Log.i(TAG, "onEnterRoom")
        try {
            // When the doctor already has a room id and messages are loaded, the event's roomId is
            // ignored and the fetch of 100 starts from messages[0].id with the extra argument 1;
            // otherwise the event's roomId is saved on the doctor first, and 100 messages are
            // requested with no starting id.
            if (DoctorUtils.getRoomId(listener.activity.doctor) != null &&
                listener.activity.messages.size > 0
            ) {
                listener.activity.chatSocket?.getMessageList(
                    DoctorUtils.getRoomId(listener.activity.doctor)!!, 100,
                    listener.activity.messages[0].id, 1
                )
            } else {
                DoctorUtils.setRoomId(listener.activity.doctor, roomId)
                listener.activity.chatSocket?.getMessageList(DoctorUtils.getRoomId(listener.activity.doctor)!!, 100)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
