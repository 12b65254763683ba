// Stand-in for Firebase Authentication's EmailAuthProvider (firebase-auth is not served by the
// registry): builds the e-mail/password credential used for reauthentication.
package com.google.firebase.auth

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = AuthCredential(email, password)
}
