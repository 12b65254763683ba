// Stand-in for Firebase Authentication's FirebaseAuth (com.google.firebase:firebase-auth is not
// served by the registry). Local e-mail/password accounts only (see AuthStore): no server, no
// tokens. Tasks are real play-services Tasks, already complete when returned; their listeners run
// on the main thread, as with the real client. Auth state listeners are told on the main thread,
// once when added and after every sign-in and sign-out.
// Tests: each Robolectric test has a new Application and so starts signed out; to sign a user in,
// call createUserWithEmailAndPassword (or signInWithEmailAndPassword for an existing account) and
// idle the main looper; signOut() signs out.
package com.google.firebase.auth

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = ArrayList<AuthStateListener>()
    /** The Application the listeners were added in: a new one (a new Robolectric test) drops them. */
    private var listenersApp: Context? = null

    val currentUser: FirebaseUser?
        get() = AuthStore.currentUid()?.let { FirebaseUser(it) }

    val uid: String?
        get() = AuthStore.currentUid()

    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(listeners) {
            forgetOldListeners()
            listeners.add(listener)
        }
        Handler(Looper.getMainLooper()).post { listener.onAuthStateChanged(this) }
    }

    fun signOut() {
        AuthStore.setCurrent(null)
        notifyAuthStateChanged()
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = task {
        val account = AuthStore.findByEmail(email)
            ?: AuthStore.fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
        if (AuthStore.hash(account.uid, password) != account.passwordHash)
            AuthStore.fail("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
        signedIn(account.uid)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = task {
        signedIn(AuthStore.create(email, password).uid)
    }

    private fun signedIn(uid: String): AuthResult {
        AuthStore.setCurrent(uid)
        notifyAuthStateChanged()
        val user = FirebaseUser(uid)
        return object : AuthResult {
            override val user: FirebaseUser? = user
        }
    }

    internal fun notifyAuthStateChanged() {
        val copy = synchronized(listeners) {
            forgetOldListeners()
            ArrayList(listeners)
        }
        val main = Handler(Looper.getMainLooper())
        for (listener in copy) main.post { listener.onAuthStateChanged(this) }
    }

    private fun forgetOldListeners() {
        val app = AuthStore.appContext()
        if (listenersApp !== app) {
            listeners.clear()
            listenersApp = app
        }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

/** Runs block now and gives its result, or its exception, as a completed Task. */
internal fun <T> task(block: () -> T): Task<T> =
    try {
        com.google.android.gms.tasks.Tasks.forResult(block())
    } catch (e: Exception) {
        com.google.android.gms.tasks.Tasks.forException(e)
    }

/** Runs block now; a completed Task<Void> that failed if block threw. */
internal fun voidTask(block: () -> Unit): Task<Void> =
    try {
        block()
        com.google.android.gms.tasks.Tasks.forResult<Void>(null)
    } catch (e: Exception) {
        com.google.android.gms.tasks.Tasks.forException(e)
    }
