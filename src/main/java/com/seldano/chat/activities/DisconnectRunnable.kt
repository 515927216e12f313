/*
 * Undoes the connect styling when the socket disconnects: the status goes to false, the send text
 * turns dark gray and the attachment icon switches to its disabled drawable.
 */
package com.seldano.chat.activities

import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.seldano.chat.R

class DisconnectRunnable(private val listener: ChatActivity.OnDisconnectListener) : Runnable {
    override fun run() {
        listener.activity.setStatus(false)
        listener.activity.findViewById<TextView>(R.id.send_button)?.setTextColor(
            ContextCompat.getColor(listener.activity, R.color.seldano_dark_gray)
        )
        listener.activity.findViewById<ImageView>(R.id.attachment_button)?.setImageResource(
            R.drawable.mediquo_attach_icon_disabled
        )
    }
}
