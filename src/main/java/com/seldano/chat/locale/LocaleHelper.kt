package com.seldano.chat.locale

import android.content.Context
import androidx.core.os.ConfigurationCompat

object LocaleHelper {

    /**
     * The device's language (ISO 639 code), read from the application's configuration, which an
     * activity's override does not change.
     */
    fun getLanguage(context: Context): String =
        ConfigurationCompat.getLocales(context.applicationContext.resources.configuration)[0].language
}
