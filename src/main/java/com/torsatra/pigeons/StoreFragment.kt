/*
 * Shows a paged list of store ads read from Firestore, ten at a time and newest first, filtered by
 * the saved country, by city unless isAllCities is set, and by adFilter when one is chosen. Setup,
 * the retry button and pull-to-refresh all go through checkRemoteConfig, which fetches remote
 * config and then loads the first page; scrolling to the bottom loads the next page after
 * lastVisible. When no city is saved, loadAds opens a loading dialog that asks the getLocation
 * cloud function for country and city, stores them and starts the load again. One warning area
 * serves the connection error, the availability message and the empty-store case.
 */
package com.torsatra.pigeons

import es.dmoral.toasty.Toasty
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.firebase.Timestamp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.android.synthetic.main.fragment_store.*
import org.json.JSONArray

class StoreFragment : Fragment() {

    /**
     * When true, the city condition is dropped so every city of the saved country matches; it is
     * read on each query, so a change takes effect on the next loadAds.
     */
    var isAllCities = false
    /**
     * Null means no adType condition; otherwise only documents whose adType equals this value are
     * queried.
     */
    var adFilter: Int? = null //adType filter
    lateinit var parent: MainActivity
    lateinit var adapter: StoreAdAdapter
    private lateinit var loadingDialog: AlertDialog
    /**
     * Paging cursor: the last document of the latest page that had documents. An empty page leaves
     * it unchanged, so the next incremental query starts after the same document.
     */
    private lateinit var lastVisible: DocumentSnapshot

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_store, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        parent = activity as MainActivity
        val toolbar = parent.findViewById<MaterialToolbar>(R.id.mainToolbar)
        toolbar.title = getString(R.string.action_store)

        // Gives the activity a reference to this fragment instance.
        parent.storeFrag = this

        toolbar.menu.clear()
        parent.invalidateOptionsMenu()

        val navView: NavigationView = parent.findViewById(R.id.nav_view)
        val menuItem = navView.menu.getItem(7)
        menuItem.isChecked = true

        //Prepare the recycler view
        store_list.layoutManager = LinearLayoutManager(parent)
        // The adapter starts with an empty list; first pages replace its content and incremental
        // pages are appended to adapter.storeList.
        adapter = StoreAdAdapter(ArrayList(), parent, false, null)
        store_list.adapter = adapter
        // The warning area starts hidden and is shown again only by the error, availability and
        // empty-store paths.
        setWarningVisibility(View.GONE)

        // starts ads loading when the fragment starts
        checkRemoteConfig()

        FirebaseAnalytics.getInstance(parent).setCurrentScreen(
            parent, StoreFragment::class.java.simpleName,
            StoreFragment::class.java.simpleName
        )

        // The button's label sets its role: the empty-store path relabels it add_ad, so a click
        // opens the add-ad screen; under any other label it reloads through checkRemoteConfig.
        retry.setOnClickListener {
            if (retry.text == getString(R.string.add_ad))
                view.findNavController().navigate(R.id.nav_add_ad)
            else
                checkRemoteConfig()
        }

        fab_add_ad.setOnClickListener(AddAdClickListener(view))

        // A refresh always reloads the first page, which replaces the list rather than appending
        // to it.
        swipe_refresh.setOnRefreshListener {
            checkRemoteConfig()
        }

        store_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Direction 1 is downward; false means the list end is reached, which requests the
                // next page. Only a real downward scroll counts: a layout pass (dy 0) of an empty
                // or short list would otherwise hide its message.
                val canScrollDown = recyclerView.canScrollVertically(1)
                if (dy > 0 && !canScrollDown) loadAds(true)
            }
        })
    }

    /**
     * Returns early once the view is gone, because the synthetic view lookups then give null. Only
     * VISIBLE changes the content: it clears the list and shows the connection error with a
     * try_again retry button, so a later click reloads. Any other value changes only the root's
     * visibility.
     */
    private fun setWarningVisibility(visibility: Int) {
        warn_root ?: return
        warn_root.visibility = visibility

        if (visibility == View.VISIBLE) {
            adapter.storeList.clear()
            adapter.notifyDataSetChanged()
            warn_image.visibility = visibility
            retry.visibility = visibility
            warn_text.text = getString(R.string.connection_error)
            retry.text = getString(R.string.try_again)
        }
    }

    /**
     * Used for the availability message: the list is cleared and the image and retry button are
     * hidden, so the user has no reload action here apart from pull-to-refresh.
     */
    private fun showWarningMessage(message: String) {
        warn_root ?: return
        setSwipeRefreshing(false)
        warn_root.visibility = View.VISIBLE
        adapter.storeList.clear()
        adapter.notifyDataSetChanged()
        warn_image.visibility = View.INVISIBLE
        retry.visibility = View.INVISIBLE
        warn_text.text = message
    }

    /**
     * addOnCompleteListener runs on both success and failure of the fetch, so the first page loads
     * either way, using whatever config values are active. With no network it shows the connection
     * warning and stops the spinner.
     */
    private fun checkRemoteConfig() {
        if (AppUtils.isNetworkConnected(parent)) {
            parent.mRemoteConfig.fetchAndActivate().addOnCompleteListener {
                // The spinner turned on here is turned off only by the first-page callbacks or the
                // warning paths; a successful incremental load leaves it as it is.
                setSwipeRefreshing(true)
                loadAds(false)
                parent.initInterstitialAd()
            }
        } else {
            setWarningVisibility(View.VISIBLE)
            setSwipeRefreshing(false)
        }
    }

    private fun setSwipeRefreshing(state: Boolean) {
        swipe_refresh ?: return
        swipe_refresh.isRefreshing = state
    }

    /**
     * true builds a non-cancelable dialog and starts the location request; false dismisses it.
     * false must come after a true call, because loadingDialog is assigned only in the true
     * branch.
     */
    private fun toggleLoadingDialog(state: Boolean) {
        if (state) {
            val dialogBuilder = MaterialAlertDialogBuilder(requireActivity())
            val dialogView = parent.layoutInflater.inflate(R.layout.dialog_loading, null)
            dialogBuilder.setView(dialogView)
            dialogBuilder.setCancelable(false)
            // loading dialog
            loadingDialog = dialogBuilder.create()
            loadingDialog.show()

            // trigger cloud function to get country & city
            val functions = FirebaseFunctions.getInstance()
            functions.getHttpsCallable("getLocation").call().addOnSuccessListener {
                // The result is read as country and city joined by '$': for example "A$B" stores
                // country_v2 "A" and city_v2 "B". With no '$', index 1 does not exist and the
                // split throws.
                val result = it.data as String
                val country = result.split("$")[0]
                PreferenceManager.getDefaultSharedPreferences(parent)
                    .edit().putString("country_v2", country).apply()
                val city = result.split("$")[1]
                PreferenceManager.getDefaultSharedPreferences(parent)
                    .edit().putString("city_v2", city).apply()
                // dismissing loading dialog and continue
                toggleLoadingDialog(false)
                // The dialog is dismissed first, and then the whole load runs again from the
                // remote config fetch, now with the stored location.
                checkRemoteConfig()
                Toasty.success(parent, getString(R.string.updated_success)).show()

            }.addOnFailureListener {
                toggleLoadingDialog(false)
                Toasty.error(parent, getString(R.string.updated_failed)).show()
                // If the location cannot be fetched, the user is taken back up from the store
                // screen.
                view?.findNavController()?.navigateUp()
            }
        } else {
            loadingDialog.dismiss()
        }
    }

    /**
     * incremental false loads the first page and replaces the list; true loads the page after
     * lastVisible and appends it. Both pass the availability check first, and both need a saved
     * city, or they open the location dialog instead.
     */
    fun loadAds(incremental: Boolean) {
        setWarningVisibility(View.INVISIBLE)
        // read the availability list from remote config
        val availabilityList = JSONArray(parent.mRemoteConfig.getString("availability"))
        // The availability array holds the allowed values at index 0 and the matching messages at
        // index 1, both keyed by "store".
        val availability = availabilityList.getJSONObject(0)
        val message = availabilityList.getJSONObject(1)
        // The store is blocked only when "40" is missing from the comma-separated list and its
        // first entry is greater than 40. For example, "38,39" passes because 38 is not above 40,
        // while "41,42" shows the message. A non-numeric first entry throws in toInt.
        if ("40" !in availability.getString("store").split(",") &&
            availability.getString("store").split(",")[0].toInt() > 40
        ) {
            showWarningMessage(message.getString("store"))
            return
        }
        // check if city v2 value is saved in shared pref
        if (parent.pref.contains("city_v2")) {
            if (incremental) {
                if (progress_bar != null)
                    progress_bar.visibility = View.VISIBLE
                // Same filters and ordering as the first-page query, with startAfter added so the
                // page continues after the cursor.
                val query = parent.fireStore.collection("store")
                    .whereEqualTo("country", parent.pref.getString("country_v2", ""))
                var filteredQuery = if (!isAllCities) {
                    query.whereEqualTo("city", parent.pref.getString("city_v2", ""))
                } else {
                    query
                }
                if (adFilter != null) filteredQuery = filteredQuery.whereEqualTo("adType", adFilter)
                filteredQuery.orderBy("addedDate", Query.Direction.DESCENDING)
                    .startAfter(lastVisible).limit(10).get().addOnSuccessListener { querySnapshot ->
                        //save last visible snapshot
                        try {
                            // On an empty page size() - 1 is -1 and the lookup throws; the catch
                            // keeps the previous cursor.
                            lastVisible = querySnapshot.documents[querySnapshot.size() - 1]
                        } catch (ignore: Exception) {
                        }
                        val list = ArrayList<StoreAd?>()
                        for (document in querySnapshot) {
                            val id = document.id
                            // Each field is cast directly, so a document with a missing or
                            // differently typed field throws inside the listener. Firestore
                            // returns integer fields as Long, which is why adType and price go
                            // through toInt().
                            val userUid = document.get("userUid") as String
                            val country = document.get("country") as String
                            val city = document.get("city") as String
                            val images = document.get("images") as MutableList<String>
                            val title = document.get("title") as String
                            val description = document.get("description") as String
                            val adType = (document.get("adType") as Long).toInt()
                            val price = (document.get("price") as Long).toInt()
                            val currency = document.get("currency") as String
                            val addedDate = document.get("addedDate") as Timestamp
                            val phoneNumber = document.get("phoneNumber") as String
                            val whatsApp = document.get("whatsApp") as Boolean
                            val ad =
                                StoreAd(
                                    id, userUid, country, city, images, title, description,
                                    adType, price, currency, addedDate, phoneNumber, whatsApp
                                )
                            list.add(ad)
                        }
                        // In case of free user add null item at the end of the list
                        if (!AppUtils.isProUser(parent) && list.size >= 5) list.add(null)
                        val current = adapter.storeList
                        // The null placeholder is appended in place to the existing list.
                        current.addAll(list)
                        if (progress_bar != null)
                            progress_bar.visibility = View.INVISIBLE
                        // The adapter receives its own list with the new page appended. The
                        // spinner is not stopped on this path.
                        adapter.applyStores(current, parent)
                    }.addOnFailureListener {
                        // set the connection warning in view
                        setWarningVisibility(View.VISIBLE)
                        setSwipeRefreshing(false)
                    }
            } else {
                val query = parent.fireStore.collection("store")
                    .whereEqualTo("country", parent.pref.getString("country_v2", ""))
                var filteredQuery = if (!isAllCities) {
                    query.whereEqualTo("city", parent.pref.getString("city_v2", ""))
                } else {
                    query
                }
                if (adFilter != null) filteredQuery = filteredQuery.whereEqualTo("adType", adFilter)
                // No cursor here, so this always reads the newest ten matching documents.
                filteredQuery.orderBy("addedDate", Query.Direction.DESCENDING).limit(10).get()
                    .addOnSuccessListener { querySnapshot ->
                        //save last visible snapshot
                        try {
                            lastVisible = querySnapshot.documents[querySnapshot.size() - 1]
                        } catch (ignore: Exception) {
                        }
                        val list = ArrayList<StoreAd?>()
                        for (document in querySnapshot) {
                            val id = document.id
                            val userUid = document.get("userUid") as String
                            val country = document.get("country") as String
                            val city = document.get("city") as String
                            val images = document.get("images") as MutableList<String>
                            val title = document.get("title") as String
                            val description = document.get("description") as String
                            val adType = (document.get("adType") as Long).toInt()
                            val price = (document.get("price") as Long).toInt()
                            val currency = document.get("currency") as String
                            val addedDate = document.get("addedDate") as Timestamp
                            val phoneNumber = document.get("phoneNumber") as String
                            val whatsApp = document.get("whatsApp") as Boolean
                            val ad =
                                StoreAd(
                                    id, userUid, country, city, images, title, description,
                                    adType, price, currency, addedDate, phoneNumber, whatsApp
                                )
                            list.add(ad)
                        }
                        // In case of free user add null item at the end of the list
                        if (!AppUtils.isProUser(parent) && list.size >= 5) list.add(null)
                        // Only a page with zero documents is empty here, since nulls are added
                        // only at five or more. The relabelled retry button then opens the add-ad
                        // screen. This fragment's own views are used: another screen with the same
                        // ids may be shown when the answer lands.
                        if (list.isEmpty() && warn_root != null) {
                            warn_root.visibility = View.VISIBLE
                            warn_image.visibility = View.INVISIBLE
                            warn_text.text = parent.getString(R.string.no_ads)
                            retry.text = parent.getString(R.string.add_ad)
                        }
                        // A fresh list is passed, so the first page replaces whatever the adapter
                        // showed before.
                        adapter.applyStores(list, parent)
                        setSwipeRefreshing(false)
                    }.addOnFailureListener {
                        // set the connection warning in view
                        setWarningVisibility(View.VISIBLE)
                        setSwipeRefreshing(false)
                    }
            }
        } else {
            // show loading dialog to get location
            toggleLoadingDialog(true)
        }
    }

    /**
     * Adds nothing to the base behaviour; after this call the synthetic view accessors return
     * null, which the null checks above rely on.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
