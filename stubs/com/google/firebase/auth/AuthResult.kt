// Stand-in for Firebase Authentication's AuthResult (firebase-auth is not served by the
// registry): the outcome of a sign-in or reauthentication, holding the signed-in user.
package com.google.firebase.auth

interface AuthResult {
    val user: FirebaseUser?
}
