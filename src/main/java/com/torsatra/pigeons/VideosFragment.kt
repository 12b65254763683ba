/*
 * Shows video categories in a three-column grid and drives their loading. On view creation the
 * fragment registers itself on MainActivity, sets the toolbar and navigation state, and loads a
 * banner ad for non-pro users. It then either reattaches the adapter kept from a previous view or
 * starts loading. Loading runs as a chain: a network check, a Remote Config fetch, a one-time
 * language choice stored in preferences, an availability check on the config, and a Firestore read
 * of the category documents that replaces the adapter. One warning panel serves both the
 * connection error, which has a retry button, and the availability message; swipe-to-refresh and
 * retry restart the chain.
 */
package com.torsatra.pigeons

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.QuerySnapshot

import org.json.JSONArray
import org.json.JSONObject

class VideosFragment : Fragment() {

    lateinit var parent: MainActivity
    /**
     * Kept across view recreations, so returning to the fragment shows the last list without
     * loading again.
     */
    var adapter: VideosAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_videos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        parent = activity as MainActivity
        parent.findViewById<MaterialToolbar>(ViewIds.mainToolbar).title = getString(R.string.pigeons_videos)
        parent.findViewById<MaterialToolbar>(ViewIds.mainToolbar).menu.clear()
        parent.invalidateOptionsMenu()
        // Registered so that the language dialog's choice starts loading on the fragment the
        // activity currently holds.
        parent.videosFrag = this
        parent.findViewById<NavigationView>(ViewIds.nav_view).menu.getItem(4).isChecked = true

        if (!AppUtils.isProUser(parent)) {
            val adRequestBuilder = com.google.android.gms.ads.AdRequest.Builder()
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, AppUtils.getConsentBundle(parent))
            val adRequest = adRequestBuilder.build()
            requireView().findViewById<AdView>(ViewIds.adView).loadAd(adRequest)
        }

        requireView().findViewById<RecyclerView>(ViewIds.list).layoutManager = GridLayoutManager(parent, 3)
        if (adapter == null) {
            // This empty adapter is not attached to the list; loadVideoList attaches the one it
            // builds.
            adapter = VideosAdapter(arrayListOf(), parent)
            checkLanguageAndLoad()
        } else {
            requireView().findViewById<RecyclerView>(ViewIds.list).adapter = adapter
        }

        FirebaseAnalytics.getInstance(parent).setCurrentScreen(parent, VideosFragment::class.java.simpleName, VideosFragment::class.java.simpleName)

        requireView().findViewById<TextView>(ViewIds.warning).setOnClickListener {
            androidx.navigation.Navigation.findNavController(view).navigate(R.id.nav_my_feedbacks)
        }

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh).setOnRefreshListener {
            checkLanguageAndLoad()
        }
    }

    private fun checkLanguageAndLoad() {
        if (AppUtils.isNetworkConnected(parent)) {
            // The listener runs whether or not the fetch succeeded, so it reads whichever config
            // values are active.
            parent.mRemoteConfig.fetchAndActivate().addOnCompleteListener(com.google.android.gms.tasks.OnCompleteListener<Boolean> { _ ->
                if (!parent.pref.contains("videos_lang")) {
                    val languages = JSONObject(parent.mRemoteConfig.getString("languages")).getJSONArray("videos")
                    val languagesNames = arrayOfNulls<String>(languages.length())
                    val languagesCodes = arrayListOf<String>()
                    // Names and codes are filled in the same order, so the picked index which
                    // selects languagesCodes[which].
                    for (i in 0 until languages.length()) {
                        languagesNames[i] = languages.getJSONObject(i).getString("name")
                        languagesCodes.add(languages.getJSONObject(i).getString("code"))
                    }
                    // The dialog cannot be cancelled, so loading only continues once a language is
                    // picked and saved. The saved key keeps the dialog from appearing again.
                    MaterialAlertDialogBuilder(parent).setTitle(getString(R.string.change_videos_language)).setItems(languagesNames) { dialog, which ->
                        parent.pref.edit().putString("videos_lang", languagesCodes[which]).apply()
                        // Goes through the activity's registered fragment rather than this one, so
                        // a recreated fragment still receives the call.
                        parent.videosFrag.loadVideoList()
                        dialog.dismiss()
                    }.setCancelable(false).show()
                } else {
                    loadVideoList()
                }
            })
        } else {
            // With no network, the error panel and its retry button are shown and any refresh
            // spinner stops.
            setErrorVisibility(View.VISIBLE)
            setRefreshing(false)
        }
    }

    fun loadVideoList() {
        // Hides a panel left over from an earlier error before loading again.
        setErrorVisibility(View.INVISIBLE)
        // availability is a JSON array whose first two objects each carry a comma-separated
        // "videos" string. The warning shows the second object's string.
        val availability = parent.mRemoteConfig.getString("availability")
        val videos = JSONArray(availability)
        val currentVersion = videos.getJSONObject(0)
        val lastVersion = videos.getJSONObject(1)

        // Show the availability message when this version is not listed and a newer one is
        if (!currentVersion.getString("videos").split(",").contains(40.toString()) && currentVersion.getString("videos").split(",").last().toInt() > 40) {
            // Example: with a "videos" value of "38,39,41", 40 is missing and 41 is greater than
            // 40, so the warning is shown. With "38,40" or "38,39", loading goes on. A last entry
            // that is not a number makes toInt throw.
            showWarning(lastVersion.getString("videos"))
        } else {
            parent.fireStore.collection("menus").document("videos_types").collection(parent.pref.getString("videos_lang", "")!!).get().addOnSuccessListener(com.google.android.gms.tasks.OnSuccessListener<QuerySnapshot> { typesSnapshot ->
                val categories = arrayListOf<Triple<Int, String, String>>()
                // Each document id must parse as an Int and must carry non-null image and type
                // fields. Each document becomes Triple(id, image, type).
                typesSnapshot.forEach { category -> categories.add(Triple(category.id.toInt(), category.getString("image")!!, category.getString("type")!!)) }
                adapter = VideosAdapter(categories, parent)
                // The view may be gone when the answer arrives. The adapter is still stored, so
                // onViewCreated attaches it to the next view.
                if (view?.findViewById<RecyclerView>(ViewIds.list) != null) {
                    requireView().findViewById<RecyclerView>(ViewIds.list).adapter = adapter
                    setRefreshing(false)
                }
            }).addOnFailureListener {
                // A failed read shows the warning with its retry button
                setErrorVisibility(View.VISIBLE)
                setRefreshing(false)
            }
        }
    }

    /**
     * Unlike the error panel, this hides the image and the retry button, so no retry is offered,
     * and it empties the current list.
     */
    private fun showWarning(newVersion: String) {
        if (view?.findViewById<LinearLayout>(ViewIds.warn_root) != null) {
            setRefreshing(false)
            requireView().findViewById<LinearLayout>(ViewIds.warn_root).visibility = View.VISIBLE
            adapter?.videos?.clear()
            adapter?.notifyDataSetChanged()
            requireView().findViewById<ImageView>(ViewIds.warn_image).visibility = View.INVISIBLE
            requireView().findViewById<Button>(ViewIds.retry).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(ViewIds.warn_text).text = newVersion
        }
    }

    /**
     * Only VISIBLE fills in the panel text and the retry button; any other value just sets the
     * panel's visibility.
     */
    private fun setErrorVisibility(appearance: Int) {
        if (view?.findViewById<LinearLayout>(ViewIds.warn_root) != null) {
            requireView().findViewById<LinearLayout>(ViewIds.warn_root).visibility = appearance
            if (appearance == View.VISIBLE) {
                adapter?.videos?.clear()
                adapter?.notifyDataSetChanged()
                requireView().findViewById<ImageView>(ViewIds.warn_image).visibility = appearance
                requireView().findViewById<Button>(ViewIds.retry).visibility = appearance
                requireView().findViewById<TextView>(ViewIds.warn_text).text = getString(R.string.connection_error)
                requireView().findViewById<Button>(ViewIds.retry).text = getString(R.string.try_again)
                // Retry restarts from the network check rather than from loadVideoList, so a
                // missing language is still asked for.
                requireView().findViewById<Button>(ViewIds.retry).setOnClickListener {
                    checkLanguageAndLoad()
                }
            }
        }
    }

    /**
     * Checked against the current view because callbacks can arrive after the view is destroyed.
     */
    private fun setRefreshing(state: Boolean) {
        if (view?.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh) != null) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh).isRefreshing = state
        }
    }

    /**
     * Only the superclass runs here. The adapter stays set, which is what lets the next
     * onViewCreated reuse it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
