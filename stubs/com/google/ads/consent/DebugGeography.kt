// Stand-in for the Google ads consent library's DebugGeography (not served by the registry): what
// ConsentInformation.setDebugGeography takes, so that a test can place the device inside the EEA.
package com.google.ads.consent

enum class DebugGeography {
    DEBUG_GEOGRAPHY_DISABLED,
    DEBUG_GEOGRAPHY_EEA,
    DEBUG_GEOGRAPHY_NOT_EEA
}
