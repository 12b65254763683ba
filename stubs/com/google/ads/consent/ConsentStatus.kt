// Stand-in for the Google ads consent library's ConsentStatus (not served by the registry).
package com.google.ads.consent

enum class ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
