// Stand-in for com.google.firebase.functions.HttpsCallableReference (Cloud Functions is not served
// by the registry): calls one function of the local stand-in. Known functions:
// - getLocation: answers "<country>$<city>". The country is the ISO code the device reports
//   (network, else SIM, else the default Locale; else the setting getLocation.fallbackCountry),
//   upper case; the city is the setting getLocation.city. Settings: functions.properties.
// Any other name fails with NOT_FOUND, as a function missing on the server would.
package com.google.firebase.functions

import android.content.Context
import android.telephony.TelephonyManager
import com.google.android.gms.tasks.Task
import com.google.firebase.standin.StandIn
import java.util.Locale

class HttpsCallableReference internal constructor(
    private val functions: FirebaseFunctions,
    private val name: String
) {
    fun call(): Task<HttpsCallableResult> = call(null)

    /**
     * Ignores data, which Firebase would send to the server as the function's input; only the name
     * picks the answer.
     */
    fun call(data: Any?): Task<HttpsCallableResult> = when (name) {
        "getLocation" -> StandIn.succeed(HttpsCallableResult(country() + "\$" + setting("getLocation.city")))
        else -> StandIn.fail(FirebaseFunctionsException("Function $name not found", FirebaseFunctionsException.Code.NOT_FOUND))
    }

    private fun country(): String {
        val telephony = StandIn.context()?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val iso = listOf(telephony?.networkCountryIso, telephony?.simCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrEmpty() } ?: setting("getLocation.fallbackCountry")
        return iso.uppercase(Locale.ROOT)
    }

    private fun setting(key: String): String = functions.settings.getProperty(key, "")
}
