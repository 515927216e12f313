/*
 * A process-wide wrapper around one private preferences file, opened from the application context
 * so that no activity is held. Because preferences is lateinit, a read or write before init throws
 * UninitializedPropertyAccessException.
 */
package com.seldano.mdsecure.sharedpref.preference

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps values in the app's SharedPreferences; init must run once before any other call.
 */
object SharedPreferencesHelper {

    private const val PREFERENCES_NAME = "mdsecure_preferences"
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    fun contains(key: String): Boolean = preferences.contains(key)

    fun getInt(key: String, default: Int): Int = preferences.getInt(key, default)

    fun getString(key: String): String? = preferences.getString(key, null)

    /**
     * Falls back to default both when the key is absent and when the stored string is null.
     */
    fun getString(key: String, default: String): String = preferences.getString(key, default) ?: default

    fun getLong(key: String, default: Long): Long = preferences.getLong(key, default)

    /**
     * Writes use apply, so they take effect in memory at once and reach disk in the background,
     * and a failed disk write is not reported.
     */
    fun put(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    /**
     * Putting a null string removes the key, the same as clear.
     */
    fun put(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun put(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun put(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun clear(key: String) = preferences.edit().remove(key).apply()
}
