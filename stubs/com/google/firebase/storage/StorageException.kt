// Stand-in for com.google.firebase.storage.StorageException (Cloud Storage is not served by the
// registry): the error a failed storage task carries, with the library's error codes.
package com.google.firebase.storage

import com.google.firebase.FirebaseException

class StorageException internal constructor(val errorCode: Int, message: String, cause: Throwable?) :
    FirebaseException(message, cause) {

    /**
     * Only two of Firebase's error codes are defined here, with the same values.
     */
    companion object {
        const val ERROR_UNKNOWN = -13000
        const val ERROR_OBJECT_NOT_FOUND = -13010
    }
}
