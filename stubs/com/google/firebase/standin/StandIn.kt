// Shared helpers of the Firebase stand-ins in stubs/ (Firestore, Storage, Functions, Remote Config,
// Dynamic Links): those libraries are not served by the registry and their servers cannot be
// reached, so these classes do the servers' work in this process. Not a Firebase class.
package com.google.firebase.standin

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp

internal object StandIn {

    /** A task that succeeds with [result] on the main thread, as the real clients deliver results. */
    fun <T> succeed(result: T?): Task<T> {
        val source = TaskCompletionSource<T>()
        Handler(Looper.getMainLooper()).post { source.setResult(result) }
        return source.task
    }

    /** A task that fails with [e] on the main thread. */
    fun <T> fail(e: Exception): Task<T> {
        val source = TaskCompletionSource<T>()
        Handler(Looper.getMainLooper()).post { source.setException(e) }
        return source.task
    }

    /**
     * The application context: the default FirebaseApp's when it was initialised, otherwise the
     * application the framework is running (ActivityThread.currentApplication, also set by
     * Robolectric). Null when neither is there.
     */
    fun context(): Context? {
        try {
            return FirebaseApp.getInstance().applicationContext
        } catch (e: IllegalStateException) {
        }
        return try {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication")
                .invoke(null) as Context?
        } catch (e: Exception) {
            null
        }
    }

    /** A data file of stubs/data read from the class path, or null when it is not there. */
    fun readData(name: String): String? {
        val stream = StandIn::class.java.classLoader?.getResourceAsStream(name) ?: return null
        return stream.use { String(it.readBytes(), Charsets.UTF_8) }
    }
}
