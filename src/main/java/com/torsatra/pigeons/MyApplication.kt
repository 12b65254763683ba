/*
 * Sets the app-wide theme from the saved "night_mode" preference (default false) when the process
 * starts. Also limits LocaleChanger to English and Arabic. onConfigurationChanged passes each
 * configuration change on to LocaleChanger so the chosen language is reapplied.
 */
package com.torsatra.pigeons

import android.content.res.Configuration
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import com.franmontiel.localechanger.LocaleChanger
import java.util.Locale

class MyApplication : MultiDexApplication() {
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        LocaleChanger.onConfigurationChanged()
    }

    override fun onCreate() {
        super.onCreate()

        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("night_mode", false)
        ) {
            AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_YES
            )
        } else {
            AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_NO
            )
        }

        LocaleChanger.initialize(applicationContext, listOf(Locale("en"), Locale("ar")))
    }
}
