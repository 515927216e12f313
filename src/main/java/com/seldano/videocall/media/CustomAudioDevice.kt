package com.seldano.videocall.media

import android.content.Context
import android.media.AudioManager
import com.opentok.android.BaseAudioDevice

/**
 * Audio device for the call: while the call plays, the phone is in communication mode with the
 * speaker on, and the previous mode and speaker state come back when it stops.
 */
class CustomAudioDevice(context: Context) : BaseAudioDevice() {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var previousMode = AudioManager.MODE_NORMAL
    private var previousSpeakerphoneOn = false

    override fun startRenderer(): Boolean {
        previousMode = audioManager.mode
        previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = true
        return true
    }

    override fun stopRenderer(): Boolean {
        audioManager.mode = previousMode
        audioManager.isSpeakerphoneOn = previousSpeakerphoneOn
        return true
    }
}
