// Stand-in for the Google ads consent library's ConsentInfoUpdateListener (not served by the
// registry): told the stored consent status by ConsentInformation.requestConsentInfoUpdate.
package com.google.ads.consent

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)

    fun onFailedToUpdateConsentInfo(errorDescription: String)
}
