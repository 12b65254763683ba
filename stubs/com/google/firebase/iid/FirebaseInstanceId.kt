// Stand-in for firebase-iid's FirebaseInstanceId: the real one needs Google's instance-id server,
// which cannot be reached from here. It makes this installation's id and token once (random) and
// keeps them in the app's SharedPreferences, so every later request answers the same pair.
package com.google.firebase.iid

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.standin.StandIn
import java.util.UUID

class FirebaseInstanceId private constructor() {

    /** This installation's id and token, as a completed task. */
    val instanceId: Task<InstanceIdResult>
        get() {
            // Answers at once from SharedPreferences with an id and token made here, where
            // firebase-iid asks its server; when no context is found, this throws
            // NullPointerException.
            val prefs = StandIn.context()!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (!prefs.contains("token")) prefs.edit().putString("id", UUID.randomUUID().toString())
                .putString("token", UUID.randomUUID().toString() + ":" + UUID.randomUUID()).commit()
            return Tasks.forResult(InstanceIdResult(prefs.getString("id", null)!!, prefs.getString("token", null)!!))
        }

    companion object {
        private const val PREFS = "firebase_instance_id"
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
