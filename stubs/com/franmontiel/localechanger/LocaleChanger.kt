// Stand-in for the LocaleChanger library (not served by the registry): keeps the app's chosen
// locale, one of the supported ones, in SharedPreferences and applies it to base contexts.
package com.franmontiel.localechanger

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleChanger {
    private const val PREFS = "locale_changer"
    private var context: Context? = null
    private var supported: List<Locale> = emptyList()

    /** Remembers the supported locales; the first run picks the system's if supported, else the first. */
    @JvmStatic
    fun initialize(context: Context, supportedLocales: List<Locale>) {
        this.context = context.applicationContext
        supported = supportedLocales
        if (storedTag() == null) {
            val system = Locale.getDefault()
            save(supportedLocales.firstOrNull { it.language == system.language } ?: supportedLocales.first())
        }
        apply(context)
    }

    @JvmStatic
    fun setLocale(locale: Locale) {
        // Any locale is saved and applied, whether or not it is supported; the library throws for
        // a locale outside the supported list.
        save(locale)
        context?.let { apply(it) }
    }

    @JvmStatic
    fun getLocale(): Locale = storedTag()?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault()

    /** A context whose configuration carries the chosen locale. */
    @JvmStatic
    fun configureBaseContext(base: Context): Context {
        if (context == null) return base
        val config = Configuration(base.resources.configuration)
        config.setLocale(getLocale())
        return base.createConfigurationContext(config)
    }

    @JvmStatic
    fun onConfigurationChanged() {
        context?.let { apply(it) }
    }

    private fun apply(context: Context) {
        val locale = getLocale()
        Locale.setDefault(locale)
        val resources = context.resources
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    private fun storedTag(): String? =
        context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.getString("locale", null)

    private fun save(locale: Locale) {
        context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()
            ?.putString("locale", locale.toLanguageTag())?.apply()
    }
}
