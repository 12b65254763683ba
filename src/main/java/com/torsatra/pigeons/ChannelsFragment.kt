/*
 * Lists the videos of one category from Firestore, ordered by rating, with pull-to-refresh and a
 * warning block that offers a retry when there is no network or the read fails. onViewCreated sets
 * parent, the list's layout manager and the listeners, then calls loadChannels, which either shows
 * the warning or runs fetchVideos. Each successful query builds a new ChannelsAdapter and attaches
 * it to the list. Every path ends with setRefreshing(false), which only has an effect while the
 * view still exists. When setWarningVisibility shows the warning it also clears the current
 * adapter's list, so old videos do not stay visible under it.
 */
package com.torsatra.pigeons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Calendar

class ChannelsFragment : Fragment() {

    lateinit var parent: MainActivity
    /**
     * A new instance replaces this on every successful load. It stays uninitialized until the
     * first one, which is why setWarningVisibility checks it.
     */
    lateinit var adapter: ChannelsAdapter
    lateinit var cal: Calendar

    /**
     * Runs the first load, every swipe refresh and the retry button. Without a connection it shows
     * the warning and stops the spinner without querying.
     */
    private fun loadChannels() {
        if (AppUtils.isNetworkConnected(parent)) {
            fetchVideos()
        } else {
            setWarningVisibility(VISIBLE)
            setRefreshing(false)
        }
    }

    private fun fetchVideos() {
        setWarningVisibility(INVISIBLE)

        // The path is videos, then the stored videos_lang value, then the category argument as
        // text; for example, category 3 reads the subcollection "3".
        parent.fireStore.collection("videos")
            .document(parent.pref.getString("videos_lang", "")!!)
            .collection(arguments?.getInt("category").toString())
            .get().addOnSuccessListener { querySnapshot ->
                val videos: MutableList<kotlin.Pair<String, Double>> = querySnapshot.map {
                    // Each document becomes (id, rating). A missing rating counts as 0.0, so such
                    // videos sort after any positively rated ones.
                    kotlin.Pair(it.id, it.getDouble("rating") ?: 0.0)
                }.toMutableList()
                if (videos.size > 1) {
                    videos.sortWith(RatingComparator())
                }

                adapter = ChannelsAdapter(videos, this)
                // The view may already be gone when the query finishes
                val list = view?.findViewById<RecyclerView>(R.id.list)
                // The spinner is only stopped while the view is still there; otherwise the new
                // adapter is kept in the field but attached to no list.
                if (list != null) {
                    list.adapter = adapter
                    setRefreshing(false)
                }
            }.addOnFailureListener {
                // A failed read shows the warning with its retry button
                setWarningVisibility(VISIBLE)
                setRefreshing(false)
            }
    }

    /**
     * Hiding changes only the root's visibility. Showing also empties the listed videos, reveals
     * the image and retry button, resets both texts and sets the retry click to reload. Nothing
     * happens once the view is gone.
     */
    fun setWarningVisibility(visibility: Int) {
        val warnRoot = view?.findViewById<LinearLayout>(R.id.warn_root)
        if (warnRoot != null) {
            warnRoot.visibility = visibility
            if (visibility == VISIBLE) {
                // The adapter only exists after a successful load
                if (::adapter.isInitialized) {
                    adapter.videosList.clear()
                    adapter.notifyDataSetChanged()
                }
                requireView().findViewById<ImageView>(R.id.warn_image).visibility = visibility
                requireView().findViewById<Button>(R.id.retry).also {
                    it.visibility = visibility
                    val tvWarn = requireView().findViewById<TextView>(R.id.warn_text)
                    tvWarn.text = getString(R.string.connection_error)
                    it.text = getString(R.string.try_again)
                    it.setOnClickListener {
                        loadChannels()
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_channels, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must be set before loadChannels, which reads the network state, preferences and
        // Firestore instance through it.
        parent = activity as MainActivity
        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).also {
            it.title = getString(R.string.pigeons_videos)
        }

        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).menu.clear()
        cal = Calendar.getInstance()

        // The layout manager is set before the first load so that the adapter attached on success
        // can lay out its rows.
        requireView().findViewById<RecyclerView>(R.id.list).also {
            it.layoutManager = LinearLayoutManager(parent)
        }

        loadChannels()

        FirebaseAnalytics.getInstance(parent).setCurrentScreen(
            parent,
            ChannelsFragment::class.java.simpleName,
            ChannelsFragment::class.java.simpleName
        )

        requireView().findViewById<TextView>(R.id.warning).setOnClickListener(
            OpenFeedbacksClickListener(view)
        )

        // The spinner is stopped only through setRefreshing, after a load succeeds or fails or the
        // offline check fails.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            loadChannels()
        }
    }

    private fun setRefreshing(refreshing: Boolean) {
        // The lookup is null-safe on the view, so query callbacks that finish after the view is
        // destroyed do nothing.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.also { swipeRefreshLayout ->
            swipeRefreshLayout.isRefreshing = refreshing
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
