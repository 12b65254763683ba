/*
 * Shows the pigeon diseases screen inside MainActivity. After inflating its layout, it retitles
 * and empties the activity's shared toolbar, checks the fourth drawer item, loads a banner ad for
 * non-pro users with a consent extras bundle, and logs the screen to Firebase Analytics. Child
 * views come from a lazily built id-to-view cache that is cleared in onDestroyView.
 */
package com.torsatra.pigeons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics

class DiseasesFragment : Fragment() {

    /**
     * Assigned only in onViewCreated, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var parent: MainActivity
    private var viewCache: HashMap<Int, View>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_diseases, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Let's get parent activity to obtain contexts later on - IMPORTANT!!!!
        parent = activity as MainActivity
        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).title = getString(R.string.pigeons_diseases)
        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).menu.clear()


        val navView: NavigationView = parent.findViewById(R.id.nav_view)
        val navMenu = navView.menu
        // Selected by position, so reordering the drawer menu changes which item is highlighted.
        val navItem = navMenu.getItem(3)
        navItem.isChecked = true


        if (!AppUtils.isProUser(parent)) {
            val adRequest =
                AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, AppUtils.getConsentBundle(parent)).build()
            (findChildView(R.id.adView) as AdView).loadAd(adRequest)
        }

        /* Setup Firebase Analytics */
        val analytics = FirebaseAnalytics.getInstance(parent)
        analytics.setCurrentScreen(parent, DiseasesFragment::class.java.simpleName, DiseasesFragment::class.java.simpleName)

    }


    fun findChildView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View>().also {
            viewCache = it
        }

        // A miss is not stored, so an id absent from the layout is searched again on every call
        // and returns null.
        return cache[id] ?: view?.findViewById<View>(id)?.also {
            cache[id] = it
        }
    }


    fun clearViewCache() {
        viewCache?.clear()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, a recreated view would get views from the destroyed hierarchy out of the
        // cache.
        clearViewCache()
    }

}
