package com.seldano.videocall.locale

import android.content.Context
import androidx.core.os.ConfigurationCompat
import java.util.Locale

object LocaleHelper {

    /**
     * The language of the application's configuration, e.g. "es". The application context is read
     * so an activity's own resources are not touched while it is still being attached.
     */
    fun getLanguage(context: Context): String {
        val locale = ConfigurationCompat.getLocales(context.applicationContext.resources.configuration)[0]
        return (locale ?: Locale.getDefault()).language
    }
}
