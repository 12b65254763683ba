// Stand-in for the Google ads consent library's ConsentInformation (not served by the registry).
// No server: the consent status is kept in the app's SharedPreferences file "consent_local", and
// the request location is outside the EEA unless setDebugGeography(DEBUG_GEOGRAPHY_EEA) says
// otherwise (kept in the same file, so under Robolectric each test starts outside the EEA).
// requestConsentInfoUpdate answers the stored status on the main thread.
package com.google.ads.consent

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper

class ConsentInformation private constructor(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Never null when read: UNKNOWN until set. Setting null stores UNKNOWN. */
    var consentStatus: ConsentStatus?
        get() = prefs.getString(STATUS, null)?.let { ConsentStatus.valueOf(it) } ?: ConsentStatus.UNKNOWN
        set(value) {
            prefs.edit().putString(STATUS, (value ?: ConsentStatus.UNKNOWN).name).apply()
        }

    /**
     * This is false until setDebugGeography(DEBUG_GEOGRAPHY_EEA) is called, whereas the Google
     * library answers true while the location is still unknown, before any consent info update.
     */
    val isRequestLocationInEeaOrUnknown: Boolean
        get() = prefs.getString(GEOGRAPHY, null) == DebugGeography.DEBUG_GEOGRAPHY_EEA.name

    fun setDebugGeography(debugGeography: DebugGeography) {
        prefs.edit().putString(GEOGRAPHY, debugGeography.name).apply()
    }

    fun setTagForUnderAgeOfConsent(underAgeOfConsent: Boolean) {
        prefs.edit().putBoolean(UNDER_AGE, underAgeOfConsent).apply()
    }

    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        // publisherIds is ignored and no server is asked, while the Google library sends them to
        // learn the location and ad providers before it answers.
        val status = consentStatus ?: ConsentStatus.UNKNOWN
        Handler(Looper.getMainLooper()).post { listener.onConsentInfoUpdated(status) }
    }

    /** Forgets the consent status and the under-age tag (the debug geography stays). */
    fun reset() {
        prefs.edit().remove(STATUS).remove(UNDER_AGE).apply()
    }

    companion object {
        private const val PREFS = "consent_local"
        private const val STATUS = "consent_status"
        private const val UNDER_AGE = "tag_for_under_age_of_consent"
        private const val GEOGRAPHY = "debug_geography"

        @JvmStatic
        fun getInstance(context: Context): ConsentInformation = ConsentInformation(context.applicationContext)
    }
}
