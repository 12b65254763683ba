// Stand-in for the Google ads consent library's ConsentForm (not served by the registry). No web
// form: load() reports loaded on the main thread, show() opens a plain dialog (the Builder's
// context must be an Activity) offering the options asked for; the choice is stored in
// ConsentInformation and reported to onConsentFormClosed. show() before load() reports an error.
package com.google.ads.consent

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URL

class ConsentForm private constructor(
    private val context: Context,
    private val privacyPolicyUrl: URL?,
    private val listener: ConsentFormListener,
    private val personalized: Boolean,
    private val nonPersonalized: Boolean
) {
    private var loaded = false

    fun load() {
        Handler(Looper.getMainLooper()).post {
            if (!personalized && !nonPersonalized) {
                listener.onConsentFormError("No ads option was given to the consent form.")
            } else {
                loaded = true
                listener.onConsentFormLoaded()
            }
        }
    }

    fun show() {
        if (!loaded) {
            listener.onConsentFormError("Consent form is not ready to be displayed.")
            return
        }
        val builder = AlertDialog.Builder(context)
            .setTitle("Your ads choice")
            .setMessage("We and our partners use data to show ads. Do you agree to see ads chosen for you?" +
                    (privacyPolicyUrl?.let { "\n\nPrivacy policy: $it" } ?: ""))
            .setCancelable(false)
        if (personalized) builder.setPositiveButton("Yes, show relevant ads") { _, _ -> close(ConsentStatus.PERSONALIZED) }
        if (nonPersonalized) builder.setNegativeButton("No, show less relevant ads") { _, _ -> close(ConsentStatus.NON_PERSONALIZED) }
        builder.show()
        listener.onConsentFormOpened()
    }

    private fun close(status: ConsentStatus) {
        ConsentInformation.getInstance(context).consentStatus = status
        // userPrefersAdFree is always false here, as this stub has no ad-free option, while the
        // Google library reports true when the user picks the ad-free choice.
        listener.onConsentFormClosed(status, false)
    }

    class Builder(private val context: Context, private val privacyPolicyUrl: URL?) {
        private var listener: ConsentFormListener = object : ConsentFormListener() {}
        private var personalized = false
        private var nonPersonalized = false

        fun withListener(listener: ConsentFormListener): Builder {
            this.listener = listener
            return this
        }

        fun withPersonalizedAdsOption(): Builder {
            personalized = true
            return this
        }

        fun withNonPersonalizedAdsOption(): Builder {
            nonPersonalized = true
            return this
        }

        fun build(): ConsentForm = ConsentForm(context, privacyPolicyUrl, listener, personalized, nonPersonalized)
    }
}
