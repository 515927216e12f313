/*
 * Base activity that applies the language returned by LocaleHelper to each activity's
 * configuration. attachBaseContext passes an empty Configuration into applyOverrideConfiguration,
 * which routes every override through updateConfigurationIfSupported.
 */
package com.seldano.chat.activities.base

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.appcompat.app.AppCompatActivity
import com.seldano.chat.locale.LocaleHelper
import java.util.Locale

open class LocaleManagerActivity: AppCompatActivity() {

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)
        // An empty Configuration carries no locale, so the stored language is applied here;
        // calling this before any resource access keeps the override in effect.
        applyOverrideConfiguration(Configuration())
    }

    override fun applyOverrideConfiguration(newConfig: Configuration) {
        super.applyOverrideConfiguration(updateConfigurationIfSupported(newConfig))
    }

    // Sets the app language only when the configuration carries no locale yet
    open fun updateConfigurationIfSupported(config: Configuration): Configuration {
        // API 24 and later read the locale list, while older versions read the single locale
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!config.locales.isEmpty) {
                return config
            }
        } else {
            if (null != config.locale) {
                return config
            }
        }

        val language = LocaleHelper.getLanguage(this)

        val locale =  Locale(language)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // LocaleList.forLanguageTags treats the value as a language tag, so "fr" yields a
            // one-entry list.
            config.setLocales(LocaleList.forLanguageTags(language))
        } else {
            config.setLocale(locale)
        }

        return config
    }
}
