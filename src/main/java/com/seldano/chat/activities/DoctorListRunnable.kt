/*
 * Reacts to a doctor list event only by setting the activity status to true.
 */
package com.seldano.chat.activities

class DoctorListRunnable(private val listener: ChatActivity.OnDoctorListListener) : Runnable {
    override fun run() {
        listener.activity.setStatus(true)
    }
}
