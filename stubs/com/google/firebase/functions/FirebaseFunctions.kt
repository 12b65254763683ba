// Stand-in for com.google.firebase.functions.FirebaseFunctions (Cloud Functions is not served by
// the registry and the server cannot be reached): the callable functions the app uses run here,
// in this process. Settings come from functions.properties on the class path (stubs/data).
package com.google.firebase.functions

import com.google.firebase.standin.StandIn
import java.util.Properties

class FirebaseFunctions private constructor() {

    internal val settings = Properties().apply {
        StandIn.readData("functions.properties")?.let { load(it.reader()) }
    }

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(this, name)

    companion object {
        private val shared by lazy { FirebaseFunctions() }

        // Needs no initialised FirebaseApp; Firebase's getInstance throws IllegalStateException
        // without one.
        @JvmStatic
        fun getInstance(): FirebaseFunctions = shared
    }
}
