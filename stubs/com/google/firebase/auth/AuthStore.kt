// Part of the stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served
// by the registry): the local account book. Accounts (uid, e-mail, display name, salted password
// hash) and the signed-in uid live in the running Application's SharedPreferences file
// "firebase_auth_local", so they survive restarts. The Application is found through
// ActivityThread.currentApplication(), as FirebaseAuth.getInstance() takes no Context; under
// Robolectric that is each test's own new Application, so every test starts signed out with no
// accounts.
package com.google.firebase.auth

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.FirebaseException
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

internal object AuthStore {
    private const val PREFS = "firebase_auth_local"
    private const val CURRENT = "current_uid"
    private const val ACCOUNT = "account."

    class Account(val uid: String, val email: String, val displayName: String?, val passwordHash: String)

    /** The running Application; FirebaseAuth and AuthUI have no Context of their own. */
    fun appContext(): Context {
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)
        return app as Context? ?: throw IllegalStateException("FirebaseAuth used before the Application exists")
    }

    private fun prefs(): SharedPreferences = appContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun currentUid(): String? = prefs().getString(CURRENT, null)?.takeIf { account(it) != null }

    @Synchronized
    fun setCurrent(uid: String?) {
        prefs().edit().apply { if (uid == null) remove(CURRENT) else putString(CURRENT, uid) }.commit()
    }

    @Synchronized
    fun account(uid: String): Account? {
        val json = prefs().getString(ACCOUNT + uid, null) ?: return null
        val o = JSONObject(json)
        return Account(uid, o.getString("email"), if (o.isNull("displayName")) null else o.getString("displayName"),
            o.getString("password"))
    }

    @Synchronized
    fun findByEmail(email: String): Account? = prefs().all.keys.filter { it.startsWith(ACCOUNT) }
        .mapNotNull { account(it.removePrefix(ACCOUNT)) }
        .firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    @Synchronized
    fun save(account: Account) {
        val o = JSONObject().put("email", account.email).put("displayName", account.displayName ?: JSONObject.NULL)
            .put("password", account.passwordHash)
        prefs().edit().putString(ACCOUNT + account.uid, o.toString()).commit()
    }

    @Synchronized
    fun remove(uid: String) {
        prefs().edit().remove(ACCOUNT + uid).apply { if (currentUid() == uid) remove(CURRENT) }.commit()
    }

    @Synchronized
    fun create(email: String, password: String): Account {
        checkEmail(email)
        checkPassword(password)
        if (findByEmail(email) != null) fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        // 28 letters and digits, the shape of a Firebase uid
        val uid = (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "").take(28)
        val account = Account(uid, email.trim(), null, hash(uid, password))
        save(account)
        return account
    }

    fun hash(uid: String, password: String): String =
        MessageDigest.getInstance("SHA-256").digest("$uid:$password".toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun checkEmail(email: String) {
        val at = email.trim().indexOf('@')
        if (at < 1 || at == email.trim().length - 1 || email.trim().contains(' '))
            fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
    }

    fun checkPassword(password: String) {
        if (password.length < 6) fail("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]")
    }

    /**
     * Every failure is a plain FirebaseException with the code in its message, whereas Firebase
     * Authentication throws FirebaseAuthException subclasses whose getErrorCode() gives the code.
     */
    fun fail(code: String, message: String): Nothing = throw FirebaseException("$message ($code)")
}
