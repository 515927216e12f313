/*
 * Handles a connect event for ChatActivity by entering the doctor's room through the chat socket,
 * then setting the status to true and giving the send and attachment buttons their enabled look.
 */
package com.seldano.chat.activities

import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.seldano.chat.R

class ConnectRunnable(private val listener: ChatActivity.OnConnectListener) : Runnable {
    override fun run() {
        try {
            // A null chatSocket or a failing enterRoom throws here, so the catch skips the status
            // and button updates below.
            listener.activity.chatSocket!!.enterRoom(listener.activity.doctor.hash)
            listener.activity.setStatus(true)
            listener.activity.findViewById<TextView>(R.id.send_button)?.setTextColor(
                ContextCompat.getColor(listener.activity, R.color.seldano_black)
            )
            listener.activity.findViewById<ImageView>(R.id.attachment_button)?.setImageResource(
                R.drawable.mediquo_attach_icon
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
