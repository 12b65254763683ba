// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Remote Config is not served
// by the registry and its server cannot be reached): serves the parameters of remote-config.json
// on the class path (stubs/data), {"key": value}; a JSON object or array value is served as its
// JSON text. The values are active from the start, as if fetched and activated on an earlier run;
// fetchAndActivate succeeds at once. A missing key gives "" and 0, like a key with no value.
package com.google.firebase.remoteconfig

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.standin.StandIn
import org.json.JSONObject

class FirebaseRemoteConfig private constructor() {

    private val values = HashMap<String, String>()

    init {
        load()
    }

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = StandIn.succeed(null)

    /**
     * Always true, even on later calls, whereas Firebase answers false when the fetched values
     * were already active.
     */
    fun fetchAndActivate(): Task<Boolean> = StandIn.succeed(true)

    fun getString(key: String): String = synchronized(values) { values[key] } ?: ""

    fun getLong(key: String): Long = getString(key).trim().toLongOrNull() ?: 0L

    /** For tests: serves [value] for [key] from now on. */
    fun setValue(key: String, value: String) {
        synchronized(values) { values[key] = value }
    }

    /** For tests: back to the values of remote-config.json. */
    fun clear() {
        load()
    }

    private fun load() {
        synchronized(values) {
            values.clear()
            val text = StandIn.readData("remote-config.json")
            if (text == null) {
                Log.w("RemoteConfigStandIn", "remote-config.json is not on the class path: no values")
                return
            }
            val json = JSONObject(text)
            for (key in json.keys()) values[key] = json.get(key).toString()
        }
    }

    companion object {
        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}
