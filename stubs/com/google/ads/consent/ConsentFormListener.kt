// Stand-in for the Google ads consent library's ConsentFormListener (not served by the registry):
// the callbacks of ConsentForm, each empty unless overridden.
package com.google.ads.consent

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() {}

    open fun onConsentFormOpened() {}

    open fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {}

    open fun onConsentFormError(errorDescription: String?) {}
}
