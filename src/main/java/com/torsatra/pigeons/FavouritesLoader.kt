package com.torsatra.pigeons

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot

/**
 * This class loads the favourites from firestore, it also removes any invalid favourites
 */
class FavouritesLoader(val activity: MainActivity) : OnSuccessListener<DocumentSnapshot> {
    /**
     * Replaces the in-memory favourites with the stored list; without a "list" field the
     * favourites end up empty.
     */
    override fun onSuccess(snapshot: DocumentSnapshot) {
        //clear the list
        activity.favourites.clear()
        //if a favourites list was found
        if (snapshot["list"] != null) {
            //retrieve favourites list then create the list from it
            val list = snapshot["list"] as List<String>
            activity.favourites.addAll(list)
        }
        /*
         * Check the integrity of the favourites
         * if it is not in database, remove it
         * if an error occur for any reason, don't remove
         */
        for (adId in activity.favourites) {
            // One read per ad. Removals arrive later in callbacks on the main thread, after this
            // loop has finished.
            activity.fireStore.collection("store").document(adId)
                .get()
                .addOnSuccessListener(FavouriteSyncListener(adId, this))
        }
    }
}
