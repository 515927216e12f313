/*
 * Forces the app's chosen language onto every activity that extends it. attachBaseContext applies
 * an empty override configuration. updateConfigurationIfSupported then fills in the language from
 * LocaleHelper whenever the configuration carries no locale, and passes one that already has a
 * locale through unchanged.
 */
package com.seldano.videocall.presentation.base

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.appcompat.app.AppCompatActivity
import com.seldano.videocall.locale.LocaleHelper
import java.util.Locale

open class LocaleManagerActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        applyOverrideConfiguration(Configuration())
    }

    override fun applyOverrideConfiguration(newConfig: Configuration) {
        super.applyOverrideConfiguration(updateConfigurationIfSupported(newConfig))
    }

    open fun updateConfigurationIfSupported(config: Configuration): Configuration {
        // On Android N and later the locale list is checked; on older versions the single locale
        // field is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!config.locales.isEmpty) {
                return config
            }
        } else if (config.locale != null) {
            return config
        }

        val languageCode = LocaleHelper.getLanguage(this)
        val locale = Locale(languageCode)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            config.setLocales(LocaleList.forLanguageTags(languageCode))
        else
            config.setLocale(locale)

        return config
    }
}
