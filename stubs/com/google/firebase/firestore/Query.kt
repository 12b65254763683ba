// Stand-in for com.google.firebase.firestore.Query (Firestore is not served by the registry): runs
// the query on the in-process store with Firestore's rules: equality filters (1 equals 1.0), then
// orderBy (documents missing an ordered field are left out; ties go by document id), then
// startAfter a snapshot's values, then limit. Without orderBy, documents come by id.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.standin.StandIn

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long = -1,
    private val startAfter: DocumentSnapshot? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, filters + Pair(field, Values.encode(value)), orders, limit, startAfter)

    fun orderBy(field: String, direction: Direction): Query =
        Query(firestore, collectionPath, filters, orders + Pair(field, direction), limit, startAfter)

    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return Query(firestore, collectionPath, filters, orders, limit, startAfter)
    }

    fun startAfter(snapshot: DocumentSnapshot): Query {
        require(snapshot.exists()) { "Can't use a DocumentSnapshot that doesn't exist for startAfter()." }
        return Query(firestore, collectionPath, filters, orders, limit, snapshot)
    }

    /**
     * Runs on the in-memory store every time and never asks for an index, whereas Firestore fails
     * a query joining an equality filter with orderBy on another field until a matching composite
     * index exists; filter and order fields are top-level keys only, not dotted paths.
     */
    fun get(): Task<QuerySnapshot> {
        var rows = firestore.list(collectionPath).filter { (_, fields) ->
            filters.all { (field, value) -> fields.containsKey(field) && Values.equal(fields[field], value) }
                && orders.all { (field, _) -> fields.containsKey(field) }
        }
        val order = Comparator<Pair<String, Map<String, Any?>>> { a, b -> compareRows(a, b) }
        rows = rows.sortedWith(order)
        if (startAfter != null) {
            val cursor = Pair(startAfter.reference.path, startAfter.data ?: emptyMap())
            rows = rows.filter { order.compare(it, cursor) > 0 }
        }
        if (limit > 0) rows = rows.take(limit.toInt())
        val documents = rows.map { (path, fields) -> QueryDocumentSnapshot(DocumentReference(firestore, path), fields) }
        return StandIn.succeed(QuerySnapshot(documents))
    }

    private fun compareRows(a: Pair<String, Map<String, Any?>>, b: Pair<String, Map<String, Any?>>): Int {
        for ((field, direction) in orders) {
            val c = Values.compare(a.second[field], b.second[field])
            if (c != 0) return if (direction == Direction.DESCENDING) -c else c
        }
        val byId = a.first.compareTo(b.first)
        return if (orders.lastOrNull()?.second == Direction.DESCENDING) -byId else byId
    }
}
