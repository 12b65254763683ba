package com.torsatra.pigeons

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot

/**
 * only remove the results that are 100 % sure aren't in the database
 * otherwise, ignore the results (don't remove)
 */
class FavouriteSyncListener(private val adId: String, private val loader: FavouritesLoader) : OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(snapshot: DocumentSnapshot) {
        if (!snapshot.exists()) {
            //remove the ad from all saved ads
            loader.activity.favourites.remove(adId)
            //save the new result
            val favouriteAds = HashMap<String, Any>()
            // Writes the whole remaining list, replacing the document's previous contents.
            favouriteAds["list"] = loader.activity.favourites.toMutableList()
            // If the write fails, the id is added back so memory matches the stored list.
            FirebaseHelper().favouriteAdsDocument.set(favouriteAds).addOnFailureListener { loader.activity.favourites.add(adId) }
        }
    }
}
