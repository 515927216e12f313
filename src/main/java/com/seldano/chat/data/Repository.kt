package com.seldano.chat.data

import android.content.Context

/**
 * The chat's stored data, created by SeldaNoClient.
 */
class Repository(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    val medicalHistoryRepository = MedicalHistoryRepository()

    // Messages received from professionals since the last passive rating request, kept across launches
    var messageFromDoctorCounter: Long
        get() = preferences.getLong(KEY_MESSAGE_FROM_DOCTOR_COUNTER, 0)
        set(value) = preferences.edit().putLong(KEY_MESSAGE_FROM_DOCTOR_COUNTER, value).apply()

    fun clear() {
        preferences.edit().clear().apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "seldano_chat"
        private const val KEY_MESSAGE_FROM_DOCTOR_COUNTER = "message_from_doctor_counter"

        var instance: Repository? = null
    }
}
