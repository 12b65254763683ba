// Stand-in for com.google.firebase.perf.network.FirebasePerfOkHttpClient (Performance Monitoring
// is not served by the registry): records nothing and hands the call to OkHttp (the real library).
package com.google.firebase.perf.network

import okhttp3.Call
import okhttp3.Callback

object FirebasePerfOkHttpClient {
    @JvmStatic
    fun enqueue(call: Call, callback: Callback) {
        call.enqueue(callback)
    }
}
