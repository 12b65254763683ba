/*
 * Fills the dashboard screen once its view exists. It sets the toolbar title, checks the first
 * drawer item and loads a banner ad for users who are not pro. It then writes pigeon, pair and
 * hatched egg totals plus an overall success rate. Next it groups the pair stats records by nest
 * number into NestStats totals and shows them after a null header entry through NestStatsAdapter.
 * All figures are read once in onViewCreated, so they change only when the view is created again.
 */
package com.torsatra.pigeons

import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics

class DashboardFragment : Fragment() {

    lateinit var parent: MainActivity

    /**
     * Copies the values in index order, which for a SparseArray is ascending key order, so nest
     * rows come out sorted by nest number.
     */
    private fun <C> sparseArrayToList(sparseArray: SparseArray<C>) : List<C> {
        val list = mutableListOf<C>()
        for (i in 0 until sparseArray.size()) {
            list.add(sparseArray.valueAt(i))
        }
        return list
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must be set first, because the toolbar, the drawer and both pair stores are reached
        // through it.
        parent = activity as MainActivity
        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).also {
            it.title = getString(R.string.dashboard)
        }

        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).menu.clear()

        parent.findViewById<NavigationView>(R.id.nav_view).also {
            it.menu.getItem(0).isChecked = true
        }

        // Load ads
        if (!AppUtils.isProUser(parent)) {
            // The consent bundle from AppUtils is attached to the ad request as AdMob network
            // extras.
            val adRequest =
                AdRequest.Builder().addNetworkExtrasBundle(
                    AdMobAdapter::class.java,
                    AppUtils.getConsentBundle(parent)
                ).build()
            val adView = view.findViewById<AdView>(R.id.adView)
            adView.loadAd(adRequest)
        }

        // Dashboard:
        val db = MyLoftDatabase.getInstance(parent)
        val dPigeonsNo = view.findViewById<TextView>(R.id.d_pigeons_no)
        dPigeonsNo.text = "${db.pigeonDao().countPigeons()} ${getString(R.string.pigeons)}"
        val dPairsNo = view.findViewById<TextView>(R.id.d_pairs_no)
        dPairsNo.text = "${parent.pairsDB.countPairs()} ${getString(R.string.pairs)}"

        // Each stats record counts as two. The rate is therefore hatched eggs over twice the
        // record count: 3 records with 4 hatched eggs give 4/6*100 = 66.67%.
        val pigeonsNo = parent.pairsStatsDB.getAllStats().size*2
        var hatched = 0
        for (it in parent.pairsStatsDB.getAllStats()) hatched += it.hatchedEggs
        view.findViewById<TextView>(R.id.d_hatched).also {
            it.text = "$hatched ${getString(R.string.hatched_eggs)}"
        }

        // With no records the rate view keeps its layout text instead of showing the NaN that
        // 0.0/0.0 would give.
        if (pigeonsNo != 0) {
            view.findViewById<TextView>(R.id.d_success_rate).also {
                it.text = "${String.format("%.2f",(hatched.toDouble()/pigeonsNo.toDouble())*100)}%"
            }
        }

        // Loft's nest stats
        view.findViewById<RecyclerView>(R.id.nests_statistics_list).also {
            it.layoutManager = LinearLayoutManager(parent)
        }
        val sparseArray = SparseArray<NestStats>()
        for (pair in parent.pairsStatsDB.getAllStats()) {
            // Records for a nest already seen are merged into its NestStats. For example, nest 2
            // with 1 hatched egg and then nest 2 with 3 gives NestStats(2, 4, 2).
            if (sparseArray.get(pair.nestNo) != null) {
                val nestStats = sparseArray.get(pair.nestNo)
                nestStats.hatchedEggs += pair.hatchedEggs
                nestStats.count += 1
                // append with a key that is already present stores the value under that key again;
                // here it is the same mutated object.
                sparseArray.append(pair.nestNo,nestStats)
            } else {
                sparseArray.append(pair.nestNo,NestStats(pair.nestNo,pair.hatchedEggs,1))
            }
        }
        val nestStatsList = ArrayList<NestStats?>()
        // Empty first entry for the header row
        nestStatsList.add(null)
        nestStatsList.addAll(sparseArrayToList(sparseArray))

        view.findViewById<RecyclerView>(R.id.nests_statistics_list).also {
            it.adapter = NestStatsAdapter(nestStatsList)
        }

        FirebaseAnalytics.getInstance(parent).setCurrentScreen(
            parent,
            DashboardFragment::class.java.simpleName,
            DashboardFragment::class.java.simpleName
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
