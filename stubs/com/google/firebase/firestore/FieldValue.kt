// Stand-in for com.google.firebase.firestore.FieldValue (Firestore is not served by the registry):
// the sentinels the app writes; the in-process store resolves them as the server would.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

abstract class FieldValue internal constructor() {

    /** The value to store, given the field's value before an update (null for set and new fields). */
    internal abstract fun resolve(old: Any?): Any?

    private class ServerTimestampValue : FieldValue() {
        // Uses this device's clock when the write reaches the store, where Firestore sets the
        // server's time.
        override fun resolve(old: Any?): Any? = Timestamp.now()
    }

    private class ArrayUnionValue(private val elements: List<Any?>) : FieldValue() {
        override fun resolve(old: Any?): Any? {
            val result = ArrayList<Any?>()
            if (old is List<*>) result.addAll(old)
            for (element in elements) if (result.none { Values.equal(it, element) }) result.add(element)
            return result
        }
    }

    companion object {
        /** The time the write reaches the store. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestampValue()

        /** Adds each element not already in the stored list (or makes a list of them). */
        @JvmStatic
        fun arrayUnion(vararg elements: Any?): FieldValue = ArrayUnionValue(elements.map { Values.encode(it) })
    }
}
