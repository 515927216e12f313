/*
 * Opens a video call after a push. It logs in with the stored client token, passing an empty
 * string when none is stored, and then asks VideoCallClient to open the call. If login or opening
 * fails, it shows an error toast and finishes; on success it takes no action itself.
 */
package com.seldano.videocall.presentation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.seldano.videocall.R
import com.seldano.videocall.Repository
import com.seldano.videocall.VideoCallClient
import com.seldano.videocall.presentation.base.LocaleManagerActivity

class RedirectPushActivity : LocaleManagerActivity() {

    companion object {
        /**
         * NO_HISTORY keeps this screen off the back stack once the user leaves it.
         */
        fun getIntent(context: Context): Intent {
            return Intent(context, RedirectPushActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        // Paints the window in the primary colour, because no layout is set.
        window.decorView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))

        VideoCallClient.login(Repository.clientToken ?: "", object : VideoCallClient.LoginResponseListener {
            override fun onLoginSuccess() {
                VideoCallClient.performOpenCall(object : VideoCallClient.RequestCallResponseListener {
                    override fun onRequestCallSuccess(roomId: String?, hash: String?) {
                    }

                    override fun onRequestCallFailure(message: String?) {
                        Toast.makeText(this@RedirectPushActivity, R.string.mediquovc_open_call_error, Toast.LENGTH_LONG).show()
                        finish()
                    }

                })
            }

            override fun onLoginFailure(message: String?) {
                Toast.makeText(this@RedirectPushActivity, R.string.mediquovc_open_call_error, Toast.LENGTH_LONG).show()
                finish()
            }
        })
    }
}
