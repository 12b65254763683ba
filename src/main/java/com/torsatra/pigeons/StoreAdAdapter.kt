/*
 * Feeds a RecyclerView of store ads, where null entries become native ad slots and non-null
 * entries become ad rows. applyStores first refreshes the activity's shared favourites set and
 * only then swaps in the new list and redraws. That set comes from the Firestore favourites
 * document when a user is signed in with sync_state on, and from the "favourite" preference set
 * otherwise. On the user's own ads the row button asks to delete the ad's images in Firebase
 * Storage, then the ad document. On other ads it toggles a favourite: the set and button change at
 * once, the change is written to Firestore or preferences, and a failed Firestore call rolls both
 * back.
 */
package com.torsatra.pigeons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.github.ivbaranov.mfb.MaterialFavoriteButton
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.storage.FirebaseStorage
import java.util.Calendar

class StoreAdAdapter(storeList: ArrayList<StoreAd?>, private val parent: MainActivity, private val isMyAd: Boolean, private val expireDays: Int?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Reassigned by applyStores; a null entry marks a native ad position, and getItemViewType and
     * onBindViewHolder both index it by adapter position.
     */
    var storeList: ArrayList<StoreAd?> = storeList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        var viewHolder: RecyclerView.ViewHolder? = null

        // getItemViewType only returns 1 or 2, so one branch always sets viewHolder before the
        // non-null assertion below.
        when (viewType) {
            1 -> {
                // StoreAdHolder looks up the same ids in either layout, and looks up expire_time
                // only for own-ad rows.
                val adListItemLayout = layoutInflater.inflate(if (isMyAd) R.layout.list_item_myad else R.layout.list_item_store, parent, false)
                // this.parent is the MainActivity; the bare parent in this method is the
                // RecyclerView passed in.
                viewHolder = StoreAdHolder(adListItemLayout, this.parent, isMyAd)
            }

            2 -> {
                val adTemplateLayout = layoutInflater.inflate(R.layout.list_item_store_ad, parent, false)
                viewHolder = AdTemplateHolder(adTemplateLayout)
            }
        }

        return viewHolder!!
    }

    /**
     * Holds one row's views and the ad it currently shows; ad is replaced on every bind, so the
     * click handlers set up once in init read it at tap time.
     */
    class StoreAdHolder(itemView: View, parent: MainActivity, isMyAd: Boolean) : RecyclerView.ViewHolder(itemView) {

        val image: ImageView = itemView.findViewById(R.id.ad_image)
        val title: TextView = itemView.findViewById(R.id.ad_title)
        val price: TextView = itemView.findViewById(R.id.ad_price)
        /**
         * The one view is cast to a plain ImageView for own ads and to MaterialFavoriteButton
         * otherwise; the cast throws ClassCastException if the layout's view is not of that type.
         */
        val actionButton: ImageView = itemView.findViewById<View>(R.id.list_item_action).let { if (isMyAd) it as ImageView else it as MaterialFavoriteButton }
        private val itemLayout: ConstraintLayout = itemView.findViewById(R.id.ad_list_item)
        /**
         * Null on other rows, and onBindViewHolder writes to it with a safe call, so those rows
         * skip the expiry text.
         */
        val expireTime: TextView? = if (isMyAd) itemView.findViewById(R.id.expire_time) else null
        var ad: StoreAd? = null
        // Suppresses the favourite change listener while the state is set from code
        private var settingFavorite: Boolean = true

        /**
         * Sets the button state with the change listener muted, so bind code and rollbacks don't
         * call updateFavourite again. This is only valid for non-own-ad rows, where actionButton is a
         * MaterialFavoriteButton.
         */
        fun setFavoriteMuted(favorite: Boolean) {
            settingFavorite = true
            (actionButton as MaterialFavoriteButton).setFavorite(favorite)
            // Until the first call, settingFavorite keeps its initial true, so the button ignores
            // any change made before the row is bound.
            settingFavorite = false
        }

        /**
         * Chooses add or remove from whether the shared favourites set already holds the ad's id,
         * not from the button's new state, then takes the Firestore path or the local preference
         * path.
         */
        private fun updateFavourite(activity: MainActivity) {
            // The row's ad when tapped: the holder may show another ad when the callbacks land.
            val ad = ad
            if (!activity.favourites.contains(ad!!.id)) {
                // Firestore sync needs both a signed-in user and sync_state set to true; any other
                // case uses the local preference set.
                if (activity.mAuth.currentUser != null && activity.pref.getBoolean("sync_state", false)) {
                    // The button and set change before the network call, so a second tap sees the
                    // new state and goes the other way.
                    setFavoriteMuted(true)
                    activity.favourites.add(ad!!.id)
                    // Reads the whole document, edits the list and writes it back; set replaces
                    // the document with only the list field.
                    FirebaseHelper().favouriteAdsDocument
                            .get()
                            .addOnSuccessListener(OnSuccessListener<DocumentSnapshot> {
                                var list: ArrayList<String> = arrayListOf()
                                if (it.get("list") != null)
                                    // A missing list field leaves an empty list; the copy into
                                    // ArrayList lets it be appended to.
                                    list = ArrayList(it.get("list") as List<String>)

                                list.add(ad!!.id)

                                val data: HashMap<String, Any> = HashMap()
                                data["list"] = list.toList()

                                FirebaseHelper().favouriteAdsDocument
                                        .set(data)
                                        .addOnSuccessListener(OnSuccessListener<Void> {
                                            // Confirms the checked state once the write succeeds.
                                            setFavoriteMuted(true)

                                            Snackbar.make(activity.findViewById<CoordinatorLayout>(ViewIds.snack_root), activity.getString(R.string.add_fav_success), Snackbar.LENGTH_SHORT).show()

                                            val bundle = Bundle()
                                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "store_ad")
                                            FirebaseAnalytics.getInstance(activity).logEvent("favourite", bundle)
                                        })
                                        .addOnFailureListener(OnFailureListener {
                                            // Undoes the optimistic add in both the shared set and
                                            // the button, whether the read or the write failed.
                                            activity.favourites.remove(ad!!.id)

                                            setFavoriteMuted(false)

                                            Snackbar.make(activity.findViewById<CoordinatorLayout>(ViewIds.snack_root), activity.getString(R.string.connection_error), Snackbar.LENGTH_SHORT).show()
                                        })
                            })
                            .addOnFailureListener(OnFailureListener {
                                activity.favourites.remove(ad!!.id)

                                setFavoriteMuted(false)

                                Snackbar.make(activity.findViewById<CoordinatorLayout>(ViewIds.snack_root), activity.getString(R.string.connection_error), Snackbar.LENGTH_SHORT).show()
                            })
                } else {
                    setFavoriteMuted(true)
                    // The stored set is copied into a new HashSet rather than edited in place,
                    // since SharedPreferences does not allow changing the instance getStringSet
                    // returns.
                    val set: HashSet<String> = HashSet()
                    if (activity.pref.contains("favourite"))
                        // The contains check means getStringSet returns the stored set here, not
                        // the null default.
                        set.addAll(activity.pref.getStringSet("favourite", null)!!)
                    set.add(ad!!.id)
                    // apply writes to disk in the background; the in-memory favourites set is
                    // updated directly on the next line.
                    activity.pref.edit().putStringSet("favourite", set).apply()
                    activity.favourites.add(ad!!.id)

                    Snackbar.make(activity.findViewById<CoordinatorLayout>(ViewIds.snack_root), activity.getString(R.string.add_fav_success), Snackbar.LENGTH_SHORT).show()

                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "store_ad")
                    FirebaseAnalytics.getInstance(activity).logEvent("favourite", bundle)
                }
            } else {
                if (activity.mAuth.currentUser != null && activity.pref.getBoolean("sync_state", false)) {
                    setFavoriteMuted(false)
                    activity.favourites.remove(ad!!.id)
                    FirebaseHelper().favouriteAdsDocument
                            .get()
                            .addOnSuccessListener(OnSuccessListener<DocumentSnapshot> {
                                // A missing list field gives an empty list, and removing an id
                                // that is absent leaves the list unchanged.
                                val list = ArrayList(it["list"] as List<String>? ?: listOf())
                                // ArrayList.remove drops only the first equal element.
                                list.remove(ad!!.id)

                                val data: HashMap<String, Any> = HashMap()
                                data["list"] = list.toList()

                                FirebaseHelper().favouriteAdsDocument
                                        .set(data)
                                        .addOnSuccessListener(OnSuccessListener<Void> {
                                            setFavoriteMuted(false)

                                            Snackbar.make(activity.findViewById<CoordinatorLayout>(ViewIds.snack_root), activity.getString(R.string.remove_fav_success), Snackbar.LENGTH_SHORT).show()
                                        })
                                        .addOnFailureListener(OnFailureListener {
                                            // Puts the id back and re-checks the button, undoing
                                            // the optimistic removal.
                                            activity.favourites.add(ad!!.id)

                                            setFavoriteMuted(true)

                                            Snackbar.make(activity.findViewById<CoordinatorLayout>(ViewIds.snack_root), activity.getString(R.string.connection_error), Snackbar.LENGTH_SHORT).show()
                                        })
                            })
                            .addOnFailureListener(OnFailureListener {
                                activity.favourites.add(ad!!.id)

                                setFavoriteMuted(true)

                                Snackbar.make(activity.findViewById<CoordinatorLayout>(ViewIds.snack_root), activity.getString(R.string.connection_error), Snackbar.LENGTH_SHORT).show()
                            })
                } else {
                    // Local removal mirrors the local add: copy the stored set, drop the id, store
                    // it again and update the shared set.
                    setFavoriteMuted(false)
                    val set: HashSet<String> = HashSet()
                    if (activity.pref.contains("favourite"))
                        set.addAll(activity.pref.getStringSet("favourite", null)!!)
                    set.remove(ad!!.id)
                    activity.pref.edit().putStringSet("favourite", set).apply()
                    activity.favourites.remove(ad!!.id)

                    Snackbar.make(activity.findViewById<CoordinatorLayout>(ViewIds.snack_root), activity.getString(R.string.remove_fav_success), Snackbar.LENGTH_SHORT).show()
                }
            }
        }

        init {
            if (isMyAd) {
                actionButton.setOnClickListener {
                    // The row's ad when tapped: the holder may show another ad when the deletes answer.
                    val ad = ad
                    MaterialAlertDialogBuilder(parent)
                        .setTitle(parent.getString(R.string.action_delete))
                        .setMessage(parent.getString(R.string.are_you_sure_to_delete_it))
                        .setPositiveButton(parent.getString(R.string.ok)) { dialog, _ ->
                            var deleted = 0
                            // The shared FirebaseStorage instance retries each operation for up to
                            // 10000 ms, that is 10 seconds, before reporting failure.
                            val storage = FirebaseStorage.getInstance()
                            storage.maxOperationRetryTimeMillis = 10000
                            // The ad document is deleted once all of its images are gone
                            for (image in ad!!.images) {
                                storage
                                    .getReferenceFromUrl(image)
                                    .delete()
                                    .addOnSuccessListener(OnSuccessListener<Void> {
                                        // Task listeners run on the main thread, so this counter
                                        // is only updated there; with 3 images the document delete
                                        // starts after the third success, and a failed image keeps
                                        // the count below the total, so the document is not
                                        // deleted.
                                        deleted++
                                        if (deleted == ad!!.images.size)
                                            parent.fireStore.collection("store")
                                                .document(ad!!.id)
                                                .delete()
                                                .addOnSuccessListener(OnSuccessListener<Void> {

                                                    Snackbar.make(parent.findViewById<CoordinatorLayout>(ViewIds.snack_root), parent.getString(R.string.delete_success), Snackbar.LENGTH_SHORT).show()
                                                    // Reloads the own-ads list so the deleted row
                                                    // disappears.
                                                    parent.myAdsFrag.refreshAds()

                                                })
                                                .addOnFailureListener(OnFailureListener {
                                                    Snackbar.make(parent.findViewById<CoordinatorLayout>(ViewIds.snack_root), parent.getString(R.string.delete_failed), Snackbar.LENGTH_SHORT).show()
                                                })
                                    })
                                    .addOnFailureListener(OnFailureListener {
                                        // Each image that fails to delete shows its own snackbar,
                                        // so several failures show several in turn.
                                        Snackbar.make(parent.findViewById<CoordinatorLayout>(ViewIds.snack_root), parent.getString(R.string.delete_failed), Snackbar.LENGTH_SHORT).show()
                                    })
                            }
                        }
                        .setNegativeButton(parent.getString(R.string.cancel)) { _, _ -> }
                        .setIcon(R.drawable.ic_action_delete_dark)
                        .show()
                }
            } else
                (actionButton as MaterialFavoriteButton).setOnFavoriteChangeListener { _, _ ->
                    if (!settingFavorite) updateFavourite(parent)
                }

            // Opens the detail view for whichever ad the row is bound to at tap time.
            itemLayout.setOnClickListener {
                parent.showStoreAd(ad!!.id)
            }

        }
    }

    /**
     * Native ad slot: when an ad loads, adArea is hidden and the template view is shown.
     */
    private class AdTemplateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val template: AdTemplateView = itemView.findViewById(R.id.my_template)
        val adArea: TextView = itemView.findViewById(R.id.ad_area)
    }

    override fun getItemViewType(position: Int): Int {
        // A null entry gives type 2, a native ad slot; any StoreAd gives type 1.
        return when (storeList[position]) {
            null -> 2
            else -> 1
        }
    }

    override fun getItemCount(): Int {
        return storeList.size
    }


    fun applyStores(ads: ArrayList<StoreAd?>, parent: MainActivity) {
        // Hides the empty-list warning; if the activity has no warn_root view, the resulting
        // exception is caught and ignored.
        if (ads.isNotEmpty()) {
            try {
                parent.findViewById<LinearLayout>(ViewIds.warn_root).visibility = View.GONE
            } catch (e: Exception) {
            }
        }
        // An empty list is shown at once and leaves the favourites set as it was.
        if (ads.isEmpty()) {
            storeList = ads
            notifyDataSetChanged()
        } else if (parent.mAuth.currentUser != null && parent.pref.getBoolean("sync_state", false)) {
            // With sync on, the list is swapped only when the read succeeds; there is no failure
            // listener, so on failure the old list stays on screen.
            FirebaseHelper().favouriteAdsDocument
                    .get()
                    .addOnSuccessListener(OnSuccessListener<DocumentSnapshot> {
                        // Clearing before filling makes the shared set match the remote list
                        // exactly, so bound rows show the current favourite state.
                        parent.favourites.clear()
                        if (it.get("list") != null)
                            parent.favourites.addAll((it.get("list") as List<String>))
                        storeList = ads
                        notifyDataSetChanged()
                    })
        } else {
            parent.favourites.clear()
            if (parent.pref.contains("favourite"))
                // Copies the stored set into the shared collection after clearing it, mirroring
                // the synced branch.
                parent.favourites.addAll(parent.pref.getStringSet("favourite", null)!!.toList())
            storeList = ads
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            1 -> {
                holder as StoreAdHolder
                // Type 1 is only given to non-null entries, so the assertion holds for these rows.
                val ad = storeList[position]!!
                holder.ad = ad

                if (isMyAd) {
                    // Expiry is addedDate plus expireDays days, shown as day/month/year with MONTH
                    // plus one because Calendar months start at 0; an ad added on 28 January with
                    // expireDays 7 shows 4/2 of that year.
                    val expireDate = Calendar.getInstance()
                    expireDate.setTime(ad.addedDate!!.toDate())
                    expireDate.add(Calendar.DAY_OF_MONTH, expireDays!!)
                    holder.expireTime?.text = "${parent.getString(R.string.ad_will_end_in)} ${expireDate[Calendar.DAY_OF_MONTH]}/${expireDate[Calendar.MONTH] + 1}/${expireDate[Calendar.YEAR]}"
                }

                holder.title.text = ad.title
                // Price and currency are joined with a single space.
                holder.price.text = "${ad.price} ${ad.currency}"

                // Own rows get the delete icon; other rows set the favourite state muted, so a
                // recycled row shows this ad's state without starting a write.
                if (isMyAd)
                    holder.actionButton.setImageResource(R.drawable.ic_action_delete_dark)
                else
                    holder.setFavoriteMuted(parent.favourites.contains(ad.id))

                // Shows the first image, so the ad needs at least one; DiskCacheStrategy.ALL
                // caches both the original and the cropped image.
                Glide.with(parent)
                    .load(ad.images[0])
                    .apply(RequestOptions().centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(holder.image)
            }
            2 -> {
                holder as AdTemplateHolder


                // A new loader and request are built on every bind of a slot, so a slot that
                // scrolls back into view requests another ad.
                val loaderBuilder = AdLoader.Builder(parent, "ca-app-pub-0000000000000000/0000000000")

                loaderBuilder.forUnifiedNativeAd(object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
                    override fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd) {
                        // There is no failure listener, so if no ad loads the slot keeps its
                        // layout's initial state.
                        holder.adArea.visibility = View.GONE
                        holder.template.visibility = View.VISIBLE
                        holder.template.setNativeAd(ad)
                    }
                })
                loaderBuilder.withNativeAdOptions(NativeAdOptions.Builder().build())
                val loader = loaderBuilder.build()

                val adRequest = AdRequest.Builder()
                // Passes the extras built by AppUtils.getConsentBundle to the AdMob adapter with
                // this request.
                adRequest.addNetworkExtrasBundle(AdMobAdapter::class.java, AppUtils.getConsentBundle(parent))

                loader.loadAd(adRequest.build())
            }
        }
    }
}
