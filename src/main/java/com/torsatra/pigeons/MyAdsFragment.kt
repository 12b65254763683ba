/*
 * Lists the signed-in user's own ads from the Firestore "store" collection in a RecyclerView, with
 * swipe-to-refresh, a retry button and a floating button that opens the add-ad screen.
 * onViewCreated sets up the toolbar, list and listeners, then calls refreshAds. When online,
 * refreshAds waits for remote config, builds a new adapter using "ad_expiry_days" and calls
 * fetchStoreAds, which queries by userUid and passes the results to that adapter. One warning
 * panel (warn_root, warn_image, warn_text, retry) serves as both the connection-error view and the
 * empty-state view, and the retry button's current text decides what a click does.
 */
package com.torsatra.pigeons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.google.firebase.Timestamp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.android.synthetic.main.fragment_store.*

class MyAdsFragment : Fragment() {
    // Replaced on each online refresh; fetchStoreAds fills it, so it must be assigned first, which
    // refreshAds does before calling fetchStoreAds.
    lateinit var adapter: StoreAdAdapter
    lateinit var parent: MainActivity
    // Holds the latest query results; cleared at the start of each successful fetch so results
    // from earlier refreshes never pile up.
    private val ads = ArrayList<StoreAd?>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.fragment_store, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast assumes the host is MainActivity; parent must be set here because refreshAds
        // and fetchStoreAds both read it.
        parent = activity as MainActivity
        parent.myAdsFrag = this
        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).title = getString(R.string.my_ads)
        // Removes any menu items left in the shared toolbar by the previous screen.
        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).menu.clear()
        parent.findViewById<NavigationView>(R.id.nav_view).menu.getItem(10).isChecked = true
        store_list.layoutManager = LinearLayoutManager(parent)
        refreshAds()
        val analytics = FirebaseAnalytics.getInstance(parent)
        analytics.setCurrentScreen(
            parent,
            MyAdsFragment::class.java.simpleName,
            MyAdsFragment::class.java.simpleName
        )
        // The retry button reads "add ad" when the user has no ads yet
        retry.setOnClickListener {
            // Compares against the localized string. The button reads add_ad only after the
            // empty-result branch of fetchStoreAds, and a VISIBLE applyWarningVisibility call
            // resets it to try_again.
            if (retry.text == getString(R.string.add_ad)) {
                findNavController(view).navigate(R.id.nav_add_ad)
            } else {
                refreshAds()
            }
        }

        swipe_refresh.setOnRefreshListener {
            refreshAds()
        }
        fab_add_ad.setOnClickListener {
            findNavController(view).navigate(R.id.nav_add_ad)
        }
    }

    // Online, the config listener runs when fetchAndActivate completes, whether it succeeded or
    // not, so getLong returns whatever value is active. Offline, it only shows the connection
    // error and stops the spinner.
    fun refreshAds() {
        if (AppUtils.isNetworkConnected(parent)) {
            parent.mRemoteConfig.fetchAndActivate().addOnCompleteListener(OnCompleteListener<Boolean?> {
                // A new empty adapter clears the shown list at once, so old ads are not displayed
                // while the query runs.
                adapter = StoreAdAdapter(ArrayList(),
                    parent,
                    true,
                    parent.mRemoteConfig.getLong("ad_expiry_days").toInt()
                )
                // Null-checked because the view may already be destroyed when the config callback
                // arrives.
                store_list?.adapter = adapter
                applyWarningVisibility(View.INVISIBLE)
                applyRefreshing(true)
                fetchStoreAds()
                parent.initInterstitialAd()
            })
        } else {
            applyWarningVisibility(View.VISIBLE)
            applyRefreshing(false)
        }
    }

    // Null-checked because callbacks can arrive after the view is gone.
    private fun applyRefreshing(refreshing: Boolean) {
        swipe_refresh?.isRefreshing = refreshing
    }

    // Only VISIBLE rewrites the panel as a connection error, with the image shown and try_again on
    // the button. INVISIBLE only hides the panel and leaves its texts unchanged.
    private fun applyWarningVisibility(visibility: Int) {
        if (warn_root != null) {
            warn_root.visibility = visibility
            if (visibility == View.VISIBLE) {
                warn_image.visibility = visibility
                warn_text.text = getString(R.string.connection_error)
                retry.text = getString(R.string.try_again)
            }
        }
    }

    // Matches ads whose userUid equals the current user's uid. The success branch replaces the
    // list contents, and any failure is shown as a connection error.
    fun fetchStoreAds() {
        parent
            .fireStore
            .collection("store")
            .whereEqualTo("userUid", parent.mAuth.currentUser?.uid)
            .get()
            .addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                override fun onSuccess(result: QuerySnapshot?) {
                    ads.clear()
                    result?.forEach { document ->
                        ads.add(
                            StoreAd(
                                document.id,
                                document.get("userUid") as String,
                                document.get("country") as String,
                                document.get("city") as String,
                                document.get("images") as MutableList<String>,
                                document.get("title") as String,
                                document.get("description") as String,
                                (document.get("adType") as Long).toInt(),
                                (document.get("price") as Long).toInt(),
                                document.get("currency") as String,
                                document.get("addedDate") as Timestamp,
                                document.get("phoneNumber") as String,
                                document.get("whatsApp") as Boolean
                            )
                        )
                    }
                    // An empty result turns the panel into an empty-state prompt: the image is
                    // hidden, the text is no_ads and the button is relabelled add_ad, so a retry
                    // click then navigates to the add screen. Views are found through the activity
                    // and null-checked in case this screen is no longer shown.
                    if (ads.isEmpty() && parent.findViewById<LinearLayout?>(R.id.warn_root) != null) {
                        parent.findViewById<LinearLayout>(R.id.warn_root).visibility = View.VISIBLE
                        parent.findViewById<ImageView>(R.id.warn_image).visibility =
                            View.INVISIBLE
                        parent.findViewById<TextView>(R.id.warn_text).text =
                            parent.getString(R.string.no_ads)
                        parent.findViewById<Button>(R.id.retry).text = parent.getString(R.string.add_ad)
                    }
                    // Called even when the list is empty.
                    adapter.applyStores(ads, parent)
                    applyRefreshing(false)
                }
            }).addOnFailureListener {
                // Any query failure is shown the same way as being offline.
                applyWarningVisibility(View.VISIBLE)
                applyRefreshing(false)
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
