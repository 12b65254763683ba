// Stand-in for com.google.firebase.firestore.DocumentReference (Firestore is not served by the
// registry): reads and writes one document of the in-process store. The data is taken when the
// call is made; the task completes on the main thread.
@file:Suppress("UNCHECKED_CAST")

package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.standin.StandIn

class DocumentReference internal constructor(
    internal val firestore: FirebaseFirestore,
    val path: String
) {
    val id: String
        get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference {
        Paths.check("$path/$collectionPath", false)
        return CollectionReference(firestore, "$path/$collectionPath")
    }

    fun get(): Task<DocumentSnapshot> = StandIn.succeed(DocumentSnapshot(this, firestore.read(path)))

    /** Replaces the whole document with a map or with an object's properties. */
    fun set(data: Any): Task<Void> {
        val fields = if (data is Map<*, *>) Values.encodeMap(data) else Values.encode(data)
        require(fields is Map<*, *>) { "set() needs a map or an object, not ${data.javaClass.name}" }
        firestore.write(path) { Values.resolve(fields as Map<String, Any?>, null) }
        return StandIn.succeed(null)
    }

    /** Changes the given fields; fails with NOT_FOUND when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void> {
        val fields = Values.encodeMap(data)
        var found = false
        firestore.write(path) { old ->
            found = old != null
            if (old == null) null else LinkedHashMap(old).apply { putAll(Values.resolve(fields, old)) }
        }
        return if (found) StandIn.succeed(null)
        else StandIn.fail(FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND))
    }

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> {
        require(moreFieldsAndValues.size % 2 == 0) { "update() needs pairs of field and value" }
        val data = LinkedHashMap<String, Any?>()
        data[field] = value
        for (i in moreFieldsAndValues.indices step 2) data[moreFieldsAndValues[i] as String] = moreFieldsAndValues[i + 1]
        return update(data)
    }

    fun delete(): Task<Void> {
        firestore.write(path) { null }
        return StandIn.succeed(null)
    }

    override fun equals(other: Any?): Boolean =
        other is DocumentReference && other.firestore === firestore && other.path == path

    override fun hashCode(): Int = path.hashCode()
}
