package com.torsatra.pigeons

import com.google.firebase.firestore.DocumentSnapshot
import com.google.android.gms.tasks.OnSuccessListener

/**
 * Removes a favourite whose ad no longer exists
 */
class FavouriteRemover
/**
 * Constructor
 *
 * @param id             the ID of the ad to be removed
 * @param activity the activity using the listener
 */
internal constructor(private val id: String, private val activity: MainActivity) : OnSuccessListener<DocumentSnapshot> {

    // Only reads that succeed reach here, so a favourite is dropped only when its ad is confirmed
    // missing, never on a failed read.
    override fun onSuccess(snapshot: DocumentSnapshot) {
        /*
        * if the ad was not found, remove the ad from the favourites
        * in addition to removing it from SharedPreferences
        */
        if (!snapshot.exists()) {
            activity.favourites.remove(id)
            // Saves the whole remaining set under the "favourite" key as a separate copy.
            activity.pref.edit().putStringSet("favourite", activity.favourites.toSet()).apply()
        }
    }
}
