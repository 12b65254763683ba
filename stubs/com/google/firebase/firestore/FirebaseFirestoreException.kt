// Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (Firestore is not served by
// the registry): the error a failed task of the in-process store carries.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException(detailMessage: String, val code: Code) : FirebaseException(detailMessage) {

    /** Only the codes this stand-in raises. */
    enum class Code {
        NOT_FOUND
    }
}
