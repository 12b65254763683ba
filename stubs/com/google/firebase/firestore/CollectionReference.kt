// Stand-in for com.google.firebase.firestore.CollectionReference (Firestore is not served by the
// registry): a collection of the in-process store; as a Query it lists all its documents.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import java.security.SecureRandom

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path) {

    fun document(documentPath: String): DocumentReference {
        Paths.check("$collectionPath/$documentPath", true)
        return DocumentReference(firestore, "$collectionPath/$documentPath")
    }

    /** A new document with a generated 20-character id. */
    fun document(): DocumentReference {
        val id = CharArray(20) { ID_CHARS[random.nextInt(ID_CHARS.length)] }
        return DocumentReference(firestore, "$collectionPath/${String(id)}")
    }

    /** Writes [data] to a new document with a generated id. */
    fun add(data: Any): Task<DocumentReference> {
        val reference = document()
        return reference.set(data).continueWith { reference }
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
    }
}
