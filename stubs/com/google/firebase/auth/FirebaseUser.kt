// Stand-in for Firebase Authentication's FirebaseUser (firebase-auth is not served by the
// registry): a local account (see AuthStore) by uid. E-mail and display name are read from the
// account book on each access, so reload() has nothing to fetch. Every change is made at once and
// returned as a completed play-services Task.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task

class FirebaseUser internal constructor(val uid: String) {

    val email: String?
        get() = AuthStore.account(uid)?.email

    val displayName: String?
        get() = AuthStore.account(uid)?.displayName

    fun reload(): Task<Void> = voidTask { account() }

    /**
     * There is no recent-login check, so updateEmail, updatePassword and delete never fail with
     * ERROR_REQUIRES_RECENT_LOGIN here, as they can in Firebase Authentication.
     */
    fun updateEmail(email: String): Task<Void> = voidTask {
        val account = account()
        AuthStore.checkEmail(email)
        val other = AuthStore.findByEmail(email)
        if (other != null && other.uid != uid)
            AuthStore.fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
        AuthStore.save(AuthStore.Account(uid, email.trim(), account.displayName, account.passwordHash))
    }

    fun updatePassword(password: String): Task<Void> = voidTask {
        val account = account()
        AuthStore.checkPassword(password)
        AuthStore.save(AuthStore.Account(uid, account.email, account.displayName, AuthStore.hash(uid, password)))
    }

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> = voidTask {
        val account = account()
        val name = if (request.displayNameSet) request.displayName else account.displayName
        AuthStore.save(AuthStore.Account(uid, account.email, name, account.passwordHash))
    }

    fun reauthenticate(credential: AuthCredential): Task<Void> = voidTask { check(credential) }

    fun reauthenticateAndRetrieveData(credential: AuthCredential): Task<AuthResult> = task {
        check(credential)
        val user = this
        object : AuthResult {
            override val user: FirebaseUser? = user
        }
    }

    /** Deletes the account; if it is the signed-in one, that signs out. */
    fun delete(): Task<Void> = voidTask {
        account()
        val wasCurrent = AuthStore.currentUid() == uid
        AuthStore.remove(uid)
        if (wasCurrent) FirebaseAuth.getInstance().notifyAuthStateChanged()
    }

    private fun account(): AuthStore.Account = AuthStore.account(uid)
        ?: AuthStore.fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")

    private fun check(credential: AuthCredential) {
        val account = account()
        if (!credential.email.trim().equals(account.email, ignoreCase = true))
            AuthStore.fail("ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the previously signed in user.")
        if (AuthStore.hash(uid, credential.password) != account.passwordHash)
            AuthStore.fail("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
    }
}
