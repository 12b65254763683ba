/*
 * Shows the user's favourite ads as a list, reusing the store layout. onViewCreated sets up the
 * list, the retry button, pull-to-refresh and the add-ad button, and every load goes through
 * loadFavourites. loadFavourites refills MainActivity's favourites list, either from Firestore
 * when the user is signed in with sync_state on, or from the "favourite" preference set, and then
 * calls fetchFavourites. fetchFavourites removes duplicate ids and reads each id from the store
 * collection. Once every read has succeeded, it builds StoreAd objects for the documents that
 * still exist and hands them to the adapter.
 */
package com.torsatra.pigeons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.Timestamp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.android.synthetic.main.activity_main.mainToolbar
import kotlinx.android.synthetic.main.activity_main.nav_view
import kotlinx.android.synthetic.main.fragment_store.*

class FavouriteAdsFragment : Fragment() {

    // Created again on each onViewCreated with an empty list; fetchFavourites fills it through
    // applyStores.
    lateinit var adapter: StoreAdAdapter

    // Set at the start of onViewCreated, so the load methods and callbacks may only run after that
    // point.
    lateinit var parent: MainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_store, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        parent = activity as MainActivity

        //set action bar title
        parent.mainToolbar.title = getString(R.string.favorite_ads)

        //clear the toolbar menu
        parent.mainToolbar.menu.clear()

        parent.nav_view.menu.getItem(9).isChecked = true

        //adapter
        val ads = ArrayList<StoreAd?>()
        adapter = StoreAdAdapter(ads, parent, false, null)
        store_list.layoutManager = LinearLayoutManager(parent)
        store_list.adapter = adapter

        //hide the no internet connection warning
        applyWarningVisibility(View.GONE)

        //progress bar
        isRefreshing = true

        //load ads
        loadFavourites()

        //analytics
        val analytics = FirebaseAnalytics.getInstance(parent)
        // The class's simple name is passed both as the screen name and as the screen class
        // override.
        analytics.setCurrentScreen(parent, FavouriteAdsFragment::class.java.simpleName, FavouriteAdsFragment::class.java.simpleName)

        //retry button
        retry.setOnClickListener {
            // The retry button also serves as an add-ad link when its text equals the add_ad
            // string. Otherwise it repeats the load exactly as pull-to-refresh does.
            if (retry.text == getString(R.string.add_ad))
                Navigation.findNavController(view).navigate(R.id.nav_add_ad)
            else {
                applyWarningVisibility(View.GONE)
                isRefreshing = true
                loadFavourites()
            }
        }


        //pull to refresh
        swipe_refresh.setOnRefreshListener {
            applyWarningVisibility(View.GONE)
            isRefreshing = true
            loadFavourites()
        }

        //FAB add ad
        fab_add_ad.setOnClickListener(AddAdClickListener(view))
    }

    // Only the VISIBLE case turns the warning into the connection-error form with image and retry.
    // GONE hides just the root and leaves the inner views as they were.
    private fun applyWarningVisibility(visibility: Int) {
        // The synthetic lookup yields null once the fragment has no view, for example when an
        // async callback arrives late, so nothing is touched then.
        if (warn_root != null) {
            warn_root.visibility = visibility
            /*
             * Modifications when there is no connection
             */
            if (visibility == View.VISIBLE) {
                warn_image.visibility = visibility
                warn_text.text = getString(R.string.connection_error)
                retry.text = getString(R.string.try_again)
                retry.visibility = visibility
            }
        }
    }

    // The ad page keeps favourites in users/{uid}/favourite/ads (signed in with sync) or in the
    // saved set; they are read again from there, as the store list's adapter does, before the ads.
    private fun loadFavourites() {
        // Firestore is used only when both conditions hold; otherwise the preference set is the
        // source.
        if (parent.mAuth.currentUser != null && parent.pref.getBoolean("sync_state", false))
            FirebaseHelper().favouriteAdsDocument.get().addOnCompleteListener {
                // The fragment's view was destroyed before the read finished, so neither the views
                // nor the favourites are touched.
                if (view == null) return@addOnCompleteListener
                if (it.isSuccessful) {
                    // Clearing happens only on success. On failure the list already held is kept,
                    // and fetchFavourites still runs with it.
                    parent.favourites.clear()
                    // A document without a "list" field leaves the favourites empty, which leads
                    // to the no-favourites message.
                    if (it.result!!.get("list") != null) parent.favourites.addAll(it.result!!.get("list") as List<String>)
                }
                fetchFavourites()
            }
        else {
            parent.favourites.clear()
            // The contains check means the null default of getStringSet is never returned, which
            // the !! relies on.
            if (parent.pref.contains("favourite")) parent.favourites.addAll(parent.pref.getStringSet("favourite", null)!!)
            fetchFavourites()
        }
    }

    private fun fetchFavourites() {
        if (AppUtils.isNetworkConnected(parent)) {
            applyWarningVisibility(View.GONE)
            // As in the store and my ads: showStoreAd's fifth opening needs the interstitial.
            parent.initInterstitialAd()
            val snapshots = ArrayList<DocumentSnapshot>()
            //remove duplicated favourites
            val uniqueIds = HashSet<String>()
            uniqueIds.addAll(parent.favourites)
            parent.favourites.clear()
            parent.favourites.addAll(uniqueIds)

            /*
             * if the result not empty, retrieve the ads one by one
             */
            if (parent.favourites.isNotEmpty()) {
                // Counts successful reads only. A single failed read keeps count below the size,
                // so the list is never applied, and the failure branch shows the warning instead.
                var count = 0
                for (adId in parent.favourites) {
                    parent.fireStore.collection("store")
                            .document(adId)
                            .get()
                            .addOnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    count++
                                    snapshots.add(task.result!!)
                                    //final result
                                    if (count == parent.favourites.size) {
                                        val ads = ArrayList<StoreAd?>()
                                        for (snapshot in snapshots) {
                                            if (snapshot.exists()) {
                                                val id = snapshot.id
                                                // Each field is cast directly. Firestore returns
                                                // integer fields as Long, hence the toInt calls
                                                // below, which keep only the low 32 bits of values
                                                // outside the Int range.
                                                val userUid = snapshot["userUid"] as String
                                                val country = snapshot["country"] as String
                                                val city = snapshot["city"] as String
                                                val images = snapshot["images"] as MutableList<String>
                                                val title = snapshot["title"] as String
                                                val description = snapshot["description"] as String
                                                val adType = (snapshot["adType"] as Long).toInt()
                                                val price = (snapshot["price"] as Long).toInt()
                                                val currency = snapshot["currency"] as String
                                                val addedDate = snapshot["addedDate"] as Timestamp
                                                val phoneNumber = snapshot["phoneNumber"] as String
                                                val whatsApp = snapshot["whatsApp"] as Boolean
                                                val storeAd = StoreAd(id, userUid, country, city, images, title, description, adType, price, currency, addedDate, phoneNumber, whatsApp)
                                                ads.add(storeAd)
                                            }
                                        }
                                        //no ads
                                        if (ads.isEmpty() && warn_root != null) {
                                            // Every favourite was missing from the store: show the
                                            // no_ads text with no image and no retry button, on
                                            // this fragment's own views while it still has them.
                                            warn_root.visibility = View.VISIBLE
                                            warn_image.visibility = View.GONE
                                            warn_text.text = parent.getString(R.string.no_ads)
                                            retry.visibility = View.GONE
                                        }
                                        // Called even when ads is empty, so a previous list is
                                        // replaced by an empty one.
                                        adapter.applyStores(ads, parent)
                                        //refresh
                                        isRefreshing = false
                                    }
                                } else {
                                    //error
                                    applyWarningVisibility(View.VISIBLE)
                                    // Runs once per failed read, so several failures repeat the
                                    // same warning.
                                    isRefreshing = false
                                }
                            }
                }
            } else {
                isRefreshing = false
                //no favourite ads
                // This runs in onViewCreated, while the previous screen's view (the store's has the
                // same ids) is still attached, so the fragment's own views are used.
                warn_root.visibility = View.VISIBLE
                warn_image.visibility = View.GONE
                // Only the first 15 characters of the no_ads text are shown here, unlike the
                // all-deleted case, which shows the full text.
                warn_text.text = parent.getString(R.string.no_ads).subSequence(0, 15)
                retry.visibility = View.GONE
            }
        } else {
            //error
            applyWarningVisibility(View.VISIBLE)
            isRefreshing = false
        }
    }

    // Wraps the swipe layout's spinner. With no view, reading gives false and setting does
    // nothing, so late callbacks can call it freely.
    private var isRefreshing: Boolean
        get() {
            if (swipe_refresh != null)
                return swipe_refresh.isRefreshing
            return false
        }
        set(status) {
            if (swipe_refresh != null)
                swipe_refresh.isRefreshing = status
        }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
