// Stand-in for com.google.firebase.firestore.DocumentSnapshot (Firestore is not served by the
// registry): a copy of one document of the in-process store as it was when read, or of its absence.
@file:Suppress("UNCHECKED_CAST")

package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.Date

open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    private val fields: Map<String, Any?>?
) {
    val id: String
        get() = reference.id

    open val data: Map<String, Any?>?
        get() = fields?.let { Values.copy(it) as Map<String, Any?> }

    fun exists(): Boolean = fields != null

    fun contains(field: String): Boolean = fields?.containsKey(field) == true

    /**
     * Looks up top-level keys only, so a dotted path such as "a.b" gives null here (and contains
     * gives false), unlike Firestore, which follows dotted field paths into nested maps.
     */
    operator fun get(field: String): Any? = fields?.get(field)

    fun getString(field: String): String? = get(field) as String?

    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()

    fun getDouble(field: String): Double? = (get(field) as Number?)?.toDouble()

    fun getBoolean(field: String): Boolean? = get(field) as Boolean?

    fun getTimestamp(field: String): Timestamp? = get(field) as Timestamp?

    fun getDate(field: String): Date? = getTimestamp(field)?.toDate()

    /** The document as an object of [valueType] (no-argument constructor, setters), or null when it does not exist. */
    open fun <T> toObject(valueType: Class<T>): T? = fields?.let { Values.toObject(it, valueType) }
}

/** A document found by a query: it always exists. */
class QueryDocumentSnapshot internal constructor(reference: DocumentReference, fields: Map<String, Any?>) :
    DocumentSnapshot(reference, fields) {

    override val data: Map<String, Any?>
        get() = super.data!!

    override fun <T> toObject(valueType: Class<T>): T = super.toObject(valueType)!!
}
