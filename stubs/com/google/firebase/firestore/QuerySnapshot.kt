// Stand-in for com.google.firebase.firestore.QuerySnapshot (Firestore is not served by the
// registry): the documents a query found in the in-process store, in the query's order.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(private val snapshots: List<QueryDocumentSnapshot>) :
    Iterable<QueryDocumentSnapshot> {

    val documents: List<DocumentSnapshot>
        get() = ArrayList(snapshots)

    val isEmpty: Boolean
        get() = snapshots.isEmpty()

    fun size(): Int = snapshots.size

    override fun iterator(): Iterator<QueryDocumentSnapshot> = snapshots.iterator()
}
