/*
 * Stateless helpers: each call reads the current system, consent or locale state and keeps nothing
 * between calls.
 */
package com.torsatra.pigeons

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Patterns
import com.franmontiel.localechanger.LocaleChanger
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import java.util.Locale

/**
 * Shared checks: pro state, network, locale, phone numbers and the AdMob extras that carry the
 * user's ad consent.
 */
object AppUtils {

    /** Pro while the "isPro" time copied from the user document (epoch ms) is still ahead. */
    fun isProUser(context: Context): Boolean =
        (c.e.a.a_2.a(context).getLong("isPro") ?: 0L) > System.currentTimeMillis()

    fun isNetworkConnected(context: Context): Boolean {
        // Returns true only when an active network exists and reports itself connected. A null
        // network info gives false through the safe call and the == true test.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** Extras for AdRequest: non-personalised ads unless the user agreed to personalised ones. */
    fun getConsentBundle(context: Context): Bundle {
        val extras = Bundle()
        // Only the NON_PERSONALIZED status adds the npa extra. Any other status, UNKNOWN included,
        // returns an empty bundle.
        if (ConsentInformation.getInstance(context).consentStatus == ConsentStatus.NON_PERSONALIZED)
            extras.putString("npa", "1")
        return extras
    }

    /**
     * The context is not read; the locale comes from LocaleChanger's own state.
     */
    fun getLocale(context: Context): Locale = LocaleChanger.getLocale()

    /**
     * matches() requires the whole string to fit Patterns.PHONE, not just a part of it.
     */
    fun isPhoneNumber(number: String): Boolean = Patterns.PHONE.matcher(number).matches()
}
