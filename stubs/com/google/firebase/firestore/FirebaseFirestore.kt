// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Firestore is not served by the
// registry and its server cannot be reached): one document store kept in memory for the whole
// process, answering the reads, writes and queries the app makes. Tasks complete on the main
// thread like the real client's. At first use it loads firestore-seed.json from the class path
// (stubs/data): server-side content the app only reads, as {"collection/doc": {fields}, ...}.
@file:Suppress("UNCHECKED_CAST")

package com.google.firebase.firestore

import android.util.Log
import com.google.firebase.standin.StandIn
import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONObject

class FirebaseFirestore private constructor() {

    /** Every document, by its full path (e.g. "users/u1/favourite/ads"). */
    private val documents = TreeMap<String, Map<String, Any?>>()

    /**
     * Kept but never read, and it can be replaced at any time, unlike Firestore, which throws once
     * the instance has been used; nothing is stored on disk either way.
     */
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    init {
        loadSeed()
    }

    fun collection(collectionPath: String): CollectionReference {
        Paths.check(collectionPath, false)
        return CollectionReference(this, collectionPath)
    }

    fun document(documentPath: String): DocumentReference {
        Paths.check(documentPath, true)
        return DocumentReference(this, documentPath)
    }

    /** For tests: forgets every document, then loads the seed again, as at the process start. */
    fun clear() {
        synchronized(documents) {
            documents.clear()
            loadSeed()
        }
    }

    internal fun read(path: String): Map<String, Any?>? =
        synchronized(documents) { documents[path]?.let { Values.copy(it) as Map<String, Any?> } }

    /** The documents directly in a collection, ordered by id. */
    internal fun list(collectionPath: String): List<Pair<String, Map<String, Any?>>> =
        synchronized(documents) {
            documents.filterKeys { it.substringBeforeLast('/') == collectionPath }
                .map { (path, fields) -> Pair(path, Values.copy(fields) as Map<String, Any?>) }
        }

    /** Writes the result of [change] (given the current fields or null) or deletes the document when it returns null. */
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?) {
        synchronized(documents) {
            val fields = change(documents[path])
            if (fields == null) documents.remove(path) else documents[path] = fields
        }
    }

    private fun loadSeed() {
        val text = StandIn.readData("firestore-seed.json")
        if (text == null) {
            Log.w("FirestoreStandIn", "firestore-seed.json is not on the class path: the store starts empty")
            return
        }
        val seed = JSONObject(text)
        for (path in seed.keys()) {
            Paths.check(path, true)
            documents[path] = fromJson(seed.getJSONObject(path)) as Map<String, Any?>
        }
    }

    /** JSON as stored values: whole numbers become Long, decimals Double. */
    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL, null -> null
        is JSONObject -> LinkedHashMap<String, Any?>().also { map ->
            for (key in value.keys()) map[key] = fromJson(value.get(key))
        }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        else -> Values.encode(value)
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        /**
         * Works without an initialised FirebaseApp, unlike Firestore, whose getInstance throws
         * IllegalStateException when the default app is missing.
         */
        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

/** Path rules: segments separated by "/", none empty; a collection has an odd count, a document an even one. */
internal object Paths {
    fun check(path: String, document: Boolean) {
        val segments = path.split('/')
        require(segments.none { it.isEmpty() }) { "Invalid path (empty segment): \"$path\"" }
        require((segments.size % 2 == 0) == document) {
            "Invalid ${if (document) "document" else "collection"} reference: \"$path\" has ${segments.size} segments"
        }
    }
}
