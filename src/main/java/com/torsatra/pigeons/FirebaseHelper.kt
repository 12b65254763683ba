/*
 * Builds Firestore references rooted at the current user's document. Creating references only
 * names paths, so nothing is read or written here.
 */
package com.torsatra.pigeons

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore

/**
 * The signed-in user's places in Firestore: users/{uid} with its pairs, pigeons, tasks, device
 * tokens and favourite ads, and the reports made on store ads.
 */
class FirebaseHelper {
    /**
     * Resolved once when the helper is created. The !! throws if no user is signed in, and a
     * helper kept across a sign-out still points at the old uid.
     */
    val userDocument: DocumentReference = FirebaseFirestore.getInstance().collection("users")
        .document(FirebaseAuth.getInstance().currentUser!!.uid)
    /**
     * Each getter builds a fresh reference on every read, always under the userDocument fixed at
     * construction.
     */
    val pairsCollection: CollectionReference get() = userDocument.collection("pairs")
    val pigeonsCollection: CollectionReference get() = userDocument.collection("pigeons")
    val tasksCollection: CollectionReference get() = userDocument.collection("tasks")
    val fcmCollection: CollectionReference get() = userDocument.collection("fcm")
    val favouriteAdsDocument: DocumentReference get() = userDocument.collection("favourite").document("ads")

    companion object {
        // Not tied to a user, so it lives in the companion and needs no instance.
        val reportsCollection: CollectionReference get() = FirebaseFirestore.getInstance().collection("reports")
    }
}
