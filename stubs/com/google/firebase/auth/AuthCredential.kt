// Stand-in for Firebase Authentication's AuthCredential (firebase-auth is not served by the
// registry): an e-mail and password, made by EmailAuthProvider.getCredential and checked by
// FirebaseUser.reauthenticate against the local account.
package com.google.firebase.auth

class AuthCredential internal constructor(internal val email: String, internal val password: String)
