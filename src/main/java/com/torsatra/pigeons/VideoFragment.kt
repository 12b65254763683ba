/*
 * Shows one video's thumbnail and the user's stored rating for it, sends the watch link to
 * whatever app handles ACTION_VIEW on tap, and saves rating changes to Firestore. onViewCreated
 * takes the host activity, sets the toolbar, then calls loadContent, which either shows the
 * connection warning or loads the thumbnail and rating. Views come from a lazily filled
 * per-fragment cache that onDestroyView empties. Reads and writes use the same Firestore path:
 * language preference, then the "category" and "id" arguments, then the user or device id.
 */
package com.torsatra.pigeons

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.MaterialToolbar
import com.google.firebase.analytics.FirebaseAnalytics
import me.zhanghai.android.materialratingbar.MaterialRatingBar

class VideoFragment : Fragment() {
    /**
     * Assigned in onViewCreated, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var parent: MainActivity
    var adapter: VideosAdapter? = null
    /**
     * Maps view id to the view found for it, created on first lookup.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Does nothing when warn_root can't be found. Only VISIBLE fills the icon, text and retry
     * button, so hiding leaves them as they were.
     */
    private fun setWarningVisibility(visibility: Int) {
        if (findCachedViewById(ViewIds.warn_root) != null) {
            (findCachedViewById(ViewIds.warn_root) as LinearLayout).visibility = visibility
            // Retry calls loadContent again, so it re-checks the network before loading.
            if (visibility == View.VISIBLE) {
                // The connection warning empties the list so no stale videos show beneath it. This
                // page sets no adapter, so there is nothing to empty here.
                adapter?.videos?.clear()
                adapter?.notifyDataSetChanged()
                (findCachedViewById(ViewIds.warn_image) as ImageView).visibility = View.VISIBLE
                (findCachedViewById(ViewIds.retry) as Button).visibility = View.VISIBLE
                (findCachedViewById(ViewIds.warn_text) as TextView).text = getString(R.string.connection_error)
                (findCachedViewById(ViewIds.retry) as Button).text = getString(R.string.try_again)
                (findCachedViewById(ViewIds.retry) as Button).setOnClickListener { loadContent() }
            }
        }
    }

    private fun loadContent() {
        if (AppUtils.isNetworkConnected(parent)) {
            loadVideoDetails()
        } else {
            setWarningVisibility(View.VISIBLE)
        }
    }

    private fun loadVideoDetails() {
        // INVISIBLE keeps the warning's space in the layout, unlike GONE.
        setWarningVisibility(View.INVISIBLE)
        (findCachedViewById(ViewIds.thumbnail) as ImageView).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=${arguments?.getString("id")}"))
            intent.putExtra("force_fullscreen", true)
            startActivity(intent)
            FirebaseAnalytics.getInstance(parent).logEvent("open_video", Bundle())
        }
        // Thumbnail for id "abc" is img.youtube.com/vi/abc/0.jpg; DiskCacheStrategy.ALL keeps both
        // source and transformed images on disk.
        Glide.with(parent)
            .load("https://img.youtube.com/vi/${arguments?.getString("id")}/0.jpg")
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
            .into(findCachedViewById(ViewIds.thumbnail) as ImageView)
        // The rating document is keyed by the signed-in user's id, or by the device id when signed out
        parent.fireStore.collection("videos").document(parent.pref.getString("videos_lang", "")!!)
            .collection(arguments?.getInt("category").toString()).document(arguments?.getString("id").toString())
            .collection("ratings").document(
                if (parent.mAuth.currentUser == null) Settings.Secure.getString(parent.contentResolver, Settings.Secure.ANDROID_ID)
                    else parent.mAuth.currentUser!!.uid
            ).get().addOnSuccessListener { snapshot ->
                if (snapshot.exists())
                    // The Firestore callback can arrive after the view is destroyed, when the
                    // lookup returns null and the update is skipped.
                    if (findCachedViewById(ViewIds.rating_bar) != null)
                        (findCachedViewById(ViewIds.rating_bar) as MaterialRatingBar).rating = snapshot.getDouble("rating")!!.toFloat()
            }
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_video, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws ClassCastException if the host activity is not MainActivity.
        parent = activity as MainActivity
        parent.findViewById<MaterialToolbar>(ViewIds.mainToolbar).title = getString(R.string.pigeons_videos)
        // Clears menu items left by the previous screen.
        parent.findViewById<MaterialToolbar>(ViewIds.mainToolbar).menu.clear()

        loadContent()

        (findCachedViewById(ViewIds.rating_bar) as MaterialRatingBar).setOnRatingChangeListener { _, rating ->
            val map = HashMap<String, Any>()
            // Written as a Float; loadVideoDetails reads it back with getDouble.
            map["rating"] = rating
            // Same document path as the read in loadVideoDetails, so set replaces the rating shown
            // there.
            parent.fireStore.collection("videos").document(parent.pref.getString("videos_lang", "")!!)
                .collection(arguments?.getInt("category").toString()).document(arguments?.getString("id").toString())
                .collection("ratings").document(
                    if (parent.mAuth.currentUser == null) Settings.Secure.getString(
                        parent.contentResolver, Settings.Secure.ANDROID_ID
                    ) else parent.mAuth.currentUser!!.uid
                ).set(map)
        }

        // Logs the fragment's simple class name as both screen name and screen class.
        FirebaseAnalytics.getInstance(parent).setCurrentScreen(parent, VideoFragment::class.java.simpleName,
            VideoFragment::class.java.simpleName)
    }

    // Looks a view up once and caches it; returns null while the fragment has no view
    fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        // A null result is stored too, but reads back as null, so that id is searched again on the
        // next call.
        if (view == null) {
            // getView is null before onCreateView and after onDestroyView.
            val root = getView() ?: return null
            view = root.findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }

    fun clearFindViewByIdCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops views of the destroyed hierarchy so later lookups search the new view.
        clearFindViewByIdCache()
    }

}
