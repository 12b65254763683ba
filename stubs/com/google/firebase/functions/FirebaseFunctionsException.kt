// Stand-in for com.google.firebase.functions.FirebaseFunctionsException (Cloud Functions is not
// served by the registry): the error of a failed call to the local stand-in.
package com.google.firebase.functions

import com.google.firebase.FirebaseException

class FirebaseFunctionsException internal constructor(message: String, val code: Code) : FirebaseException(message) {

    /** Only the codes this stand-in raises. */
    enum class Code {
        NOT_FOUND
    }
}
