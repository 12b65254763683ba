/*
 * Runs the app's main screen, a drawer-driven navigation host whose pairs, pigeons, tasks, videos
 * and store destinations share one toolbar, one search view and one options menu owned here. The
 * fragment fields are lateinit and never assigned in this class. The activity reads their
 * selection state, bottom sheets and adapters to drive back handling, search filtering, bulk
 * deletion and the toolbar's selection mode, all through updateToolbar. onCreate wires the drawer,
 * the navigation listeners and the auth listener. It then starts background work for a daily
 * alarm, a sync job, favourites loading, image cleanup and a weekly store cache reset. Store ads
 * open through showStoreAd, which puts an interstitial before every fifth open for non-pro users.
 */
package com.torsatra.pigeons

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.franmontiel.localechanger.LocaleChanger
import c.e.a.a_2
import c.e.a.b_2
import com.firebase.ui.auth.AuthUI
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson
import java.io.File
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * Implements both the search view's text listener and the drawer's item listener itself, so
 * onPrepareOptionsMenu and onCreate register this activity directly for each.
 */
class MainActivity :
    AppCompatActivity(),
    SearchView.OnQueryTextListener,
    NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set in onCreate. onNavigationItemSelected logs shares through its own
     * FirebaseAnalytics.getInstance call rather than through this field.
     */
    lateinit var analytics: FirebaseAnalytics
    /**
     * Created only by initInterstitialAd. That must have run before showStoreAd reaches an
     * interstitial turn, since that branch reads isLoaded on this lateinit field.
     */
    private lateinit var interstitialAd: InterstitialAd
    /**
     * Counts store ad opens in showStoreAd. It is reset to 0 in onCreate and after every fifth
     * open by a non-pro user.
     */
    private var adClickCount = 0

    /**
     * Built in onCreate against the drawer and the toolbar. onPostCreate and
     * onConfigurationChanged keep its icon in step, and updateToolbar swaps its drawer icon for
     * the up arrow in selection mode.
     */
    private lateinit var drawerToggle: ActionBarDrawerToggle

    /**
     * Null until the first auth state callback. Afterwards it records whether a user was signed in
     * at the previous callback, so only a change from signed out to signed in fetches the user
     * document.
     */
    private var signedIn: Boolean? = null
    /**
     * The back, search, menu and toolbar code reads these fragment references for the current
     * destination. Several of those reads sit in try blocks, because reading an unset lateinit
     * field throws.
     */
    lateinit var pairsFrag: PairsFragment
    lateinit var pigeonsFrag: PigeonsFragment
    lateinit var tasksFrag: TasksFragment
    lateinit var videosFrag: VideosFragment
    lateinit var storeFrag: StoreFragment
    lateinit var myAdsFrag: MyAdsFragment

    // Local storage preference
    lateinit var pref: SharedPreferences

    // View Models
    lateinit var pairsViewModel: PairViewModel
    /**
     * The view models carry out the bulk deletes and the state-3 updates chosen in
     * onOptionsItemSelected.
     */
    lateinit var pigeonsViewModel: PigeonViewModel
    lateinit var tasksViewModel: TasksViewModel

    // local database references
    lateinit var pairsDB: PairDao
    lateinit var pairsStatsDB: PairStatsDao
    /**
     * pigeonsDB and pairsDB back the image cleanup in onCreate, where countById runs on a
     * background thread.
     */
    lateinit var pigeonsDB: PigeonDao
    lateinit var tasksDB: TaskDao

    // menu search view
    lateinit var searchView: SearchView

    // Useful arrays
    val pairList = arrayListOf<Pair>()
    /**
     * pairList, pigeonList and taskList are the whole data sets that onQueryTextChange filters.
     * Matches go to the fragment adapters as new lists, while these lists stay complete.
     */
    val pigeonList = arrayListOf<Pigeon>()
    val taskList = arrayListOf<Task>()

    // firebase references
    val mAuth = FirebaseAuth.getInstance()
    /**
     * Each instance is fetched once, when the activity is constructed. mStorage's retry limits are
     * set in onCreate.
     */
    val fireStore = FirebaseFirestore.getInstance()
    val mStorage = FirebaseStorage.getInstance()
    val mRemoteConfig = FirebaseRemoteConfig.getInstance()
    /**
     * Keys of favourite store ads. syncFavourites clears and refills this list from preferences
     * when not syncing, and otherwise passes this activity to FavouritesLoader.
     */
    val favourites = arrayListOf<String>()
    /**
     * Ad type ids kept in the same order as the store filter spinner's entries after its leading
     * All entry, so spinner position p maps to index p - 1.
     */
    private val storeFilterIds = arrayListOf<Int>()

    // search view listener functions
    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false leaves submit to the search view's default handling. Filtering already
        // happens on each change in onQueryTextChange.
        return false
    }

    // sync favourites
    private fun syncFavourites() {
        // Has two paths. A signed-in user with sync_state on has the users/uid/favourite/ads
        // document read and handed to FavouritesLoader. Anyone else gets favourites rebuilt from
        // the local favourite string set. Both paths end in async Firestore callbacks, so
        // favourites can still change after this returns.
        if (mAuth.currentUser != null
            && pref.getBoolean("sync_state", false)
        ) {
            fireStore.collection("users").document(mAuth.currentUser!!.uid)
                .collection("favourite").document("ads").get()
                .addOnSuccessListener(FavouritesLoader(this))
        } else {
            // Clearing first keeps repeated calls from duplicating keys. When the preference is
            // absent, the list stays empty.
            favourites.clear()

            if (pref.contains("favourite"))
                favourites.addAll(pref.getStringSet("favourite", null)!!)

            // Each local key is checked against its store document. FavouriteRemover receives the
            // key, this activity and the fetched document.
            favourites.iterator().forEach { favKey ->
                fireStore.collection("store").document(favKey)
                    .get().addOnSuccessListener(FavouriteRemover(favKey, this))
            }
        }
    }

    fun initInterstitialAd() {
        // A new InterstitialAd replaces the old one on every call, so each shown ad is followed by
        // a fresh load. The request carries the extras from AppUtils.getConsentBundle for the
        // AdMob adapter.
        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        interstitialAd.loadAd(AdRequest.Builder().addNetworkExtrasBundle(
            AdMobAdapter::class.java,
            AppUtils.getConsentBundle(this)
        ).build())
    }

    fun setupNavHeader() {
        // Reads the drawer's first header view. Its background depends on AppUtils.isProUser and
        // its text on the current user. This runs from onCreate and from every auth state change,
        // so the header follows sign-in and sign-out.
        val navHeader =
            findViewById<NavigationView>(ViewIds.nav_view).getHeaderView(0)
        if (AppUtils.isProUser(this)) {
            navHeader
                .findViewById<LinearLayout>(ViewIds.nav_header)
                .setBackgroundResource(R.drawable.pro_side_nav_bar)
        } else {
            navHeader
                .findViewById<LinearLayout>(ViewIds.nav_header)
                .setBackgroundResource(R.drawable.side_nav_bar)
        }
        navHeader
            .findViewById<TextView>(ViewIds.nav_header_textView).text =
            if (mAuth.currentUser == null) {
                // With no user, the label shows the email string resource.
                getString(R.string.email)
            } else {
                mAuth.currentUser!!.email
            }
        // The branch is chosen when the header is clicked, not when it is set up, so a header
        // built while signed out still opens settings once a user exists.
        navHeader.setOnClickListener {
            if (mAuth.currentUser == null) {
                // open the sign in screen
                startActivity(
                    AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(listOf(AuthUI.IdpConfig.EmailBuilder().build()))
                        .setIsSmartLockEnabled(false, true)
                        .setTheme(R.style.LoginTheme)
                        .build()
                )
            } else {
                // Signed in: go to settings and close the drawer that holds the header.
                Navigation.findNavController(this, R.id.nav_host).navigate(R.id.nav_settings)
                findViewById<DrawerLayout>(ViewIds.drawer_layout).closeDrawer(Gravity.START)
            }
        }
    }

    override fun onQueryTextChange(query: String?): Boolean {
        // Filters the whole list of the shown destination on every keystroke and hands the result
        // to that fragment's adapter; other destinations ignore the query. Matching is a substring
        // test against the query lowercased with the default locale, so an empty query keeps every
        // item. Always returns false.
        when (Navigation.findNavController(this, R.id.nav_host).currentDestination?.id) {
            R.id.nav_pairs -> {
                // Numbers such as nestNo are compared as their decimal text, so a query of 12
                // matches nest 12 and nest 112.
                val filteredDataSet = arrayListOf<Pair?>()
                pairList.iterator().forEach { pairFromDataSet ->
                    if ("${pairFromDataSet.nestNo}".contains("${query?.lowercase(Locale.getDefault())}")
                        || pairFromDataSet.pairType.lowercase(Locale.getDefault())
                            .contains("${query?.lowercase(Locale.getDefault())}")
                        || pairFromDataSet.father.lowercase(Locale.getDefault())
                            .contains("${query?.lowercase(Locale.getDefault())}")
                        || pairFromDataSet.mother.lowercase(Locale.getDefault())
                            .contains("${query?.lowercase(Locale.getDefault())}")
                        || pairFromDataSet.notes.lowercase(Locale.getDefault())
                            .contains("${query?.lowercase(Locale.getDefault())}")
                    ) {
                        filteredDataSet.add(pairFromDataSet)
                    }
                    // A pair not matched on its own fields gets a second chance against its
                    // incubationData JSON, parsed by Gson into a Map. Gson reads untyped JSON
                    // numbers as Double, so a stored nestNo of 5 is compared as 5.0, and an absent
                    // key becomes the text null. The contains check keeps a pair from being added
                    // twice.
                    if (!filteredDataSet.contains(pairFromDataSet)) {
                        // check incubation data - nestNo , pairType , father , mother
                        pairFromDataSet.incubationData?.let {
                            if ("${Gson().fromJson(pairFromDataSet.incubationData, Map::class.java)["nestNo"]}"
                                    .contains("${query?.lowercase(Locale.getDefault())}")
                                || "${Gson().fromJson(pairFromDataSet.incubationData, Map::class.java)["pairType"]}".lowercase(Locale.getDefault())
                                    .contains("${query?.lowercase(Locale.getDefault())}")
                                || "${Gson().fromJson(pairFromDataSet.incubationData, Map::class.java)["father"]}".lowercase(Locale.getDefault())
                                    .contains("${query?.lowercase(Locale.getDefault())}")
                                || "${Gson().fromJson(pairFromDataSet.incubationData, Map::class.java)["mother"]}".lowercase(Locale.getDefault())
                                    .contains("${query?.lowercase(Locale.getDefault())}")
                            ) {
                                filteredDataSet.add(pairFromDataSet)
                            }
                        }
                    }
                }
                pairsFrag.adapter.updatePairs(filteredDataSet, pairsFrag)
                return false
            }
            R.id.nav_pigeons -> {
                val filteredDataSet = arrayListOf<Pigeon>()
                // Pigeons match on ring id, birth year, type, colour or notes, then separately on
                // father and on mother.
                pigeonList.iterator().forEach { pigeonFromDataSet ->

                    if ("${pigeonFromDataSet.ringId}".lowercase(Locale.getDefault()).contains("${query?.lowercase(Locale.getDefault())}")
                        || "${pigeonFromDataSet.birthYear}".contains("${query?.lowercase(Locale.getDefault())}")
                        || pigeonFromDataSet.pigeonType.lowercase(Locale.getDefault())
                            .contains("${query?.lowercase(Locale.getDefault())}")
                        || pigeonFromDataSet.pigeonColor.lowercase(Locale.getDefault())
                            .contains("${query?.lowercase(Locale.getDefault())}")
                        || pigeonFromDataSet.notes.lowercase(Locale.getDefault())
                            .contains("${query?.lowercase(Locale.getDefault())}")
                    ) {
                        filteredDataSet.add(pigeonFromDataSet)
                    }
                    // father and mother may be null. Then the !! throws, the empty catch swallows
                    // it, and the pigeon simply doesn't match on that parent. The contains check
                    // keeps a pigeon matched earlier from being added twice.
                    try {
                        if (pigeonFromDataSet.father!!.lowercase(Locale.getDefault())
                                .contains("${query?.lowercase(Locale.getDefault())}")) {
                            if (!filteredDataSet.contains(pigeonFromDataSet))
                                filteredDataSet.add(pigeonFromDataSet)
                        }
                    } catch (e: Exception) {
                    }
                    try {
                        if (pigeonFromDataSet.mother!!.lowercase(Locale.getDefault())
                                .contains("${query?.lowercase(Locale.getDefault())}")) {
                            if (!filteredDataSet.contains(pigeonFromDataSet))
                                filteredDataSet.add(pigeonFromDataSet)
                        }
                    } catch (e: Exception) {
                    }
                }
                pigeonsFrag.adapter.updatePigeons(filteredDataSet, pigeonsFrag)
                return false
            }
            R.id.nav_tasks -> {
                val filteredDataSet = arrayListOf<Task?>()
                // Tasks match on title or notes only.
                taskList.iterator().forEach { taskFromDataSet ->
                    if (taskFromDataSet.title.lowercase(Locale.getDefault())
                            .contains("${query?.lowercase(Locale.getDefault())}")
                        || taskFromDataSet.notes.lowercase(Locale.getDefault())
                            .contains("${query?.lowercase(Locale.getDefault())}")
                    ) {
                        filteredDataSet.add(taskFromDataSet)
                    }
                }
                tasksFrag.adapter.updateTasks(filteredDataSet, tasksFrag)
                return false
            }
        }
        return false
    }

    /**
     * Rate and share leave the app through intents. Every other item id goes to the nav controller
     * as a destination id, so drawer item ids must match navigation graph ids. Afterwards exactly
     * one of the three menu groups is made checkable, the item is checked, the drawer closes, and
     * true marks the item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // ACTION_VIEW on the store listing for this package. What opens depends on the
            // handlers installed.
            R.id.nav_rate -> {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse(
                            "http://play.google.com/store/apps/details?id=$packageName"
                        )
                    )
                )
            }
            R.id.nav_share -> {
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    putExtra(
                        Intent.EXTRA_TEXT,
                        "https://play.google.com/store/apps/details?id=$packageName"
                    )
                }
                // The chooser lets the user pick where to share. The share is logged as a SHARE
                // event with content type app right after the chooser starts, whether or not the
                // user finishes sharing.
                val shareIntent = Intent.createChooser(sendIntent, getString(R.string.choose))
                startActivity(shareIntent)
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "app")
                FirebaseAnalytics.getInstance(this)
                    .logEvent(FirebaseAnalytics.Event.SHARE, bundle)
            }
            else -> {
                Navigation.findNavController(this, R.id.nav_host).navigate(item.itemId)
            }
        }
        // The clicked item's groupId picks the group. Any group other than first and second falls
        // to the else branch, which enables the third group. setGroupCheckable with exclusive true
        // lets only one item in that group show as checked, and the other two groups lose their
        // check marks.
        when (item.groupId) {
            R.id.first_group -> {
                findViewById<NavigationView>(ViewIds.nav_view).menu
                    .setGroupCheckable(R.id.third_group, false, false)
                findViewById<NavigationView>(ViewIds.nav_view).menu
                    .setGroupCheckable(R.id.second_group, false, false)
                findViewById<NavigationView>(ViewIds.nav_view).menu
                    .setGroupCheckable(R.id.first_group, true, true)
            }
            R.id.second_group -> {
                findViewById<NavigationView>(ViewIds.nav_view).menu
                    .setGroupCheckable(R.id.third_group, false, false)
                findViewById<NavigationView>(ViewIds.nav_view).menu
                    .setGroupCheckable(R.id.second_group, true, true)
                findViewById<NavigationView>(ViewIds.nav_view).menu
                    .setGroupCheckable(R.id.first_group, false, false)
            }
            else -> {
                findViewById<NavigationView>(ViewIds.nav_view).menu
                    .setGroupCheckable(R.id.third_group, true, true)
                findViewById<NavigationView>(ViewIds.nav_view).menu
                    .setGroupCheckable(R.id.second_group, false, false)
                findViewById<NavigationView>(ViewIds.nav_view).menu
                    .setGroupCheckable(R.id.first_group, false, false)
            }
        }
        // Set after its group has been made checkable above.
        item.isChecked = true
        findViewById<DrawerLayout>(ViewIds.drawer_layout).closeDrawer(Gravity.START)
        return true
    }

    /**
     * Keeps only uiMode from the override and copies everything else from the base context's
     * configuration, which attachBaseContext built through LocaleChanger. The chosen locale
     * therefore survives while the override's night mode is kept. A null override is passed on
     * unchanged.
     */
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        if (overrideConfiguration != null) {
            val uiMode = overrideConfiguration.uiMode
            overrideConfiguration.setTo(baseContext.resources.configuration)
            overrideConfiguration.uiMode = uiMode
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context through LocaleChanger before anything reads resources, so the
        // selected language applies to this activity.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    /**
     * For the three list destinations, back undoes the innermost state first: leave selection
     * mode, else collapse an expanded bottom sheet, else close an open drawer, else do the default
     * back handling. Every other destination, or a null one, goes straight to the default
     * handling.
     */
    override fun onBackPressed() {
        when (Navigation.findNavController(this, R.id.nav_host).currentDestination?.id) {
            R.id.nav_pigeons -> {
                // updateToolbar(0) clears the selection and restores the drawer icon. Back does
                // nothing more in this case.
                if (pigeonsFrag.isSelectionMode) {
                    updateToolbar(0)
                } else {
                    when {
                        pigeonsFrag.sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED -> {
                            pigeonsFrag.sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                        }
                        findViewById<DrawerLayout>(ViewIds.drawer_layout).isDrawerOpen(GravityCompat.START) -> {
                            findViewById<DrawerLayout>(ViewIds.drawer_layout).closeDrawer(
                                GravityCompat.START
                            )
                        }
                        else -> {
                            super.onBackPressed()
                        }
                    }
                }
            }
            R.id.nav_pairs -> {
                // Same order as for pigeons, using the pairs fragment's state.
                if (pairsFrag.isSelectionMode) {
                    updateToolbar(0)
                } else {
                    when {
                        pairsFrag.sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED -> {
                            pairsFrag.sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                        }
                        findViewById<DrawerLayout>(ViewIds.drawer_layout).isDrawerOpen(GravityCompat.START) -> {
                            findViewById<DrawerLayout>(ViewIds.drawer_layout).closeDrawer(
                                GravityCompat.START
                            )
                        }
                        else -> {
                            super.onBackPressed()
                        }
                    }
                }
            }
            R.id.nav_tasks -> {
                // Same order again, using the tasks fragment's state.
                if (tasksFrag.isSelectionMode) {
                    updateToolbar(0)
                } else {
                    when {
                        tasksFrag.sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED -> {
                            tasksFrag.sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                        }
                        findViewById<DrawerLayout>(ViewIds.drawer_layout).isDrawerOpen(GravityCompat.START) -> {
                            findViewById<DrawerLayout>(ViewIds.drawer_layout).closeDrawer(
                                GravityCompat.START
                            )
                        }
                        else -> {
                            super.onBackPressed()
                        }
                    }
                }
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Lets the drawer toggle refresh its icon after rotation or other configuration changes.
        drawerToggle.onConfigurationChanged(newConfig)
    }

    /**
     * The toolbar becomes the support action bar before the drawer toggle and updateToolbar touch
     * it. pref is read only after it is set here. The auth listener is added after the header's
     * first setup and calls setupNavHeader again on each change.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(ViewIds.mainToolbar))
        drawerToggle = ActionBarDrawerToggle(
            this,
            findViewById(ViewIds.drawer_layout),
            findViewById(ViewIds.mainToolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        findViewById<DrawerLayout>(ViewIds.drawer_layout).addDrawerListener(drawerToggle)
        // Starts in normal mode. updateToolbar(0) also rebuilds the options menu for whatever
        // destination the nav host starts on.
        updateToolbar(0)
        findViewById<NavigationView>(ViewIds.nav_view).setNavigationItemSelectedListener(this)
        title = getString(R.string.app_name) // change toolbar title

        adClickCount = 0
        // Only non-pro users initialise the Mobile Ads SDK; pro users skip it.
        when (AppUtils.isProUser(this)) {
            false -> MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
            true -> {
                // do nothing
            }
        }

        // set analytics component
        analytics = FirebaseAnalytics.getInstance(this)

        // ViewModelProvider(this) scopes the three view models to this activity, so anything
        // asking this activity for the same class gets the same instance.
        pairsViewModel = ViewModelProvider(
            this).get(PairViewModel::class.java)
        pigeonsViewModel = ViewModelProvider(
            this).get(PigeonViewModel::class.java)
        tasksViewModel = ViewModelProvider(
            this).get(TasksViewModel::class.java)

        // MyLoftDatabase.getInstance is called once per DAO, with this activity as context.
        pairsDB = MyLoftDatabase.getInstance(this).pairDao()
        pairsStatsDB = MyLoftDatabase.getInstance(this).pairStatsDao()
        pigeonsDB = MyLoftDatabase.getInstance(this).pigeonDao()
        tasksDB = MyLoftDatabase.getInstance(this).taskDao()

        // get the shared preference
        pref = PreferenceManager.getDefaultSharedPreferences(this)

        // set the retry settings
        mStorage.maxDownloadRetryTimeMillis = 15000
        // Downloads, uploads and other storage operations each stop retrying after 15000 ms, that
        // is 15 seconds.
        mStorage.maxUploadRetryTimeMillis = 15000
        mStorage.maxOperationRetryTimeMillis = 15000

        // initialize the auth data
        setupNavHeader()

        findViewById<MaterialToolbar>(ViewIds.mainToolbar).setNavigationOnClickListener {
            // The fragments are lateinit. Reading one before its screen has set it throws, and
            // that counts as not being in selection mode. The shown screen's selection mode is
            // checked here.
            val isSelectionMode = try {
                when (Navigation.findNavController(this, R.id.nav_host).currentDestination?.id) {
                    R.id.nav_pairs -> pairsFrag.isSelectionMode
                    R.id.nav_pigeons -> pigeonsFrag.isSelectionMode
                    R.id.nav_tasks -> tasksFrag.isSelectionMode
                    else -> false
                }
            } catch (e: Exception) {
                false
            }
            // In selection mode the navigation button works as up and leaves selection. Otherwise
            // it toggles the drawer.
            if (isSelectionMode) {
                updateToolbar(0)
            } else if (findViewById<DrawerLayout>(ViewIds.drawer_layout).isDrawerOpen(
                    GravityCompat.START
                )) {
                findViewById<DrawerLayout>(ViewIds.drawer_layout).closeDrawer(
                    GravityCompat.START
                )
            } else {
                findViewById<DrawerLayout>(ViewIds.drawer_layout).openDrawer(
                    GravityCompat.START
                )
            }
        }

        // Repeats onNavigationItemSelected's group logic when navigation happens some other way,
        // such as back or the header's jump to settings. A destination with no drawer item makes
        // findItem return null; the groupId read then throws, and the catch leaves the groups as
        // they were.
        Navigation.findNavController(this, R.id.nav_host)
            .addOnDestinationChangedListener { _, destination, _ ->
            try {
                when {
                    findViewById<NavigationView>(ViewIds.nav_view).menu
                        .findItem(destination.id).groupId == R.id.first_group -> {
                        findViewById<NavigationView>(ViewIds.nav_view).menu
                            .setGroupCheckable(R.id.third_group, false, false)
                        findViewById<NavigationView>(ViewIds.nav_view).menu
                            .setGroupCheckable(R.id.second_group, false, false)
                        findViewById<NavigationView>(ViewIds.nav_view).menu
                            .setGroupCheckable(R.id.first_group, true, true)
                    }
                    findViewById<NavigationView>(ViewIds.nav_view).menu
                        .findItem(destination.id).groupId == R.id.second_group -> {
                        findViewById<NavigationView>(ViewIds.nav_view).menu
                            .setGroupCheckable(R.id.third_group, false, false)
                        findViewById<NavigationView>(ViewIds.nav_view).menu
                            .setGroupCheckable(R.id.second_group, true, true)
                        findViewById<NavigationView>(ViewIds.nav_view).menu
                            .setGroupCheckable(R.id.first_group, false, false)
                    }
                    else -> {
                        findViewById<NavigationView>(ViewIds.nav_view).menu
                            .setGroupCheckable(R.id.third_group, true, true)
                        findViewById<NavigationView>(ViewIds.nav_view).menu
                            .setGroupCheckable(R.id.second_group, false, false)
                        findViewById<NavigationView>(ViewIds.nav_view).menu
                            .setGroupCheckable(R.id.first_group, false, false)
                    }
                }
            } catch (e: Exception) {
                // ignore
            }
        }

        // Firebase calls this on registration and on every sign-in or sign-out. The user document
        // is fetched only when signedIn was false and a user exists now, which is a sign-in during
        // this activity's life. The first callback, with signedIn still null, only records the
        // state.
        mAuth.addAuthStateListener { firebaseAuth ->
            if (firebaseAuth.currentUser != null && signedIn != null && !signedIn!!) {
                FirebaseHelper().userDocument.get()
                    .addOnSuccessListener { document ->
                        with(b_2.a_2(applicationContext)) {
                            a(true)
                            a()
                        }
                        // load user data into local storage
                        if (document.contains("isPro")) {
                            with(a_2.a(this).b("isPro")) {
                                a(document.getTimestamp("isPro")?.toDate()?.time)
                                a()
                            }
                        } else {
                            with(a_2.a(this).b("isPro")) {
                                a(0L)
                                a()
                            }
                        }
                        try {
                            val navHeader = findViewById<NavigationView>(
                                ViewIds.nav_view)
                                .getHeaderView(0)
                            if (AppUtils.isProUser(this)) {
                                navHeader
                                    .findViewById<LinearLayout>(ViewIds.nav_header)
                                    .setBackgroundResource(R.drawable.pro_side_nav_bar)
                            } else {
                                navHeader
                                    .findViewById<LinearLayout>(ViewIds.nav_header)
                                    .setBackgroundResource(R.drawable.side_nav_bar)
                            }
                        } catch (e: Exception) {
                            // ignore
                        }
                    }
            }
            // Updated after the check above, so the next callback compares against this one.
            signedIn = mAuth.currentUser != null
            // The header shows the e-mail of whoever is signed in now, also after signing in from it.
            setupNavHeader()
        }

        // Runs on AsyncTask's shared background executor, so the preference reads, the alarm setup
        // and the work enqueue happen off the main thread.
        AsyncTask.execute {
            // run daily job
            val calendar = Calendar.getInstance()
            // Builds today's run time from the stored hour and minute, 14:00 by default. Seconds
            // and milliseconds stay those of the current moment.
            calendar[Calendar.HOUR_OF_DAY] = pref.getInt("hour", 14)
            calendar[Calendar.MINUTE] = pref.getInt("minute", 0)

            // time for this feature to take place
            val now = Calendar.getInstance()
            val difference = calendar.timeInMillis - now.timeInMillis
            // A time already past today moves to tomorrow. For example, at 15:30 with the default
            // 14:00 the difference is about -5400000 ms, so the first run is at 14:00 the next
            // day.
            if (difference < 0) {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }

            val intent = Intent(this, DailyWorker::class.java)
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // FLAG_NO_CREATE returns null when no matching broadcast PendingIntent with request
            // code 1 exists. So an alarm is scheduled only when none is registered, and an
            // existing alarm keeps its earlier time here.
            val isWorking = PendingIntent.getBroadcast(
                applicationContext,
                1, intent, PendingIntent.FLAG_NO_CREATE
            ) != null

            if (!isWorking) {
                // create new
                val pendingIntent = PendingIntent.getBroadcast(
                    applicationContext,
                    1, intent, PendingIntent.FLAG_CANCEL_CURRENT
                )
                // RTC_WAKEUP with INTERVAL_DAY repeats at that wall-clock time every day and wakes
                // the device.
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP, calendar.timeInMillis,
                    AlarmManager.INTERVAL_DAY, pendingIntent
                )
            }
            // Signed-in users get a one-off SyncWorker run that waits for a network connection.
            // The unique name sync with REPLACE drops any still-pending sync request from an
            // earlier launch.
            if (mAuth.currentUser != null) {
                // sync
                WorkManager.getInstance(this).enqueueUniqueWork("sync", ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequest.Builder(SyncWorker::class.java)
                        .setConstraints(Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build())
                        .build())
            }
        }

        // A second background job loads favourites, then deletes image files in filesDir/Pairs and
        // filesDir/Pigeons whose id has no row.
        AsyncTask.execute {
            // load favourites
            syncFavourites()
            // delete unwanted images
            if (File("$filesDir/Pairs").listFiles() != null) {
                File("$filesDir/Pairs").listFiles().forEach {
                    if (!it.isDirectory) {
                        // The id is the name without its extension, minus its first four
                        // characters and its last one. A ten-character name yields the characters
                        // at indexes 4 to 8. Files whose id counts 0 rows are deleted, and
                        // subdirectories are left alone.
                        if (pairsDB.countById(it.nameWithoutExtension.substring(4, it.nameWithoutExtension.length - 1)) == 0) {
                            it.delete()
                        }
                    }
                }
            }
            if (File("$filesDir/Pigeons").listFiles() != null) {
                File("$filesDir/Pigeons").listFiles().forEach {
                    if (!it.isDirectory) {
                        if (pigeonsDB.countById(it.nameWithoutExtension.substring(4, it.nameWithoutExtension.length - 1)) == 0) {
                            it.delete()
                        }
                    }
                }
            }
        }

        AsyncTask
            .execute {
                // Once more than 7 * 24 * 60 * 60 * 1000 = 604800000 ms (one week) has passed
                // since store_last_update, the city_v2 entry is dropped and the stamp renewed. The
                // default of 1 makes the first launch always trigger this.
                if (System.currentTimeMillis() -
                    pref.getLong("store_last_update", 1) > 7 * 24 * 60 * 60 * 1000
                ) {
                    pref.edit().remove("city_v2").apply()
                    pref.edit().putLong("store_last_update", System.currentTimeMillis()).apply()
                }
            }
    }

    /**
     * Collapses the pairs bottom sheet before handling any item; the try covers a pairsFrag not
     * set yet. Every path returns true, including the else branch, whose super result is
     * discarded.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            pairsFrag.sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        } catch (e: Exception) {
            // ignore
        }
        when (item.itemId) {
            // Asks for confirmation, then acts on the selection of the destination shown when OK
            // is pressed.
            R.id.action_selected_delete -> {
                val alertDialog = MaterialAlertDialogBuilder(this@MainActivity)
                alertDialog.setTitle(getString(R.string.action_delete))
                alertDialog.setMessage(
                    getString(R.string.are_you_sure_to_delete_it)
                )
                alertDialog.setPositiveButton(getString(R.string.ok)) { _, _ ->
                    when (Navigation.findNavController(this@MainActivity, R.id.nav_host)
                        .currentDestination?.id
                    ) {
                        // With a signed-in user and sync_state on, each selected record is kept
                        // and updated with state 3. Otherwise its image file, when set, is deleted
                        // along with its row.
                        R.id.nav_pairs -> {
                            // task: delete pairfrom database
                            pairsFrag.selectedPairs.iterator().forEach { selectedPair ->
                                if (mAuth.currentUser != null && pref.getBoolean(
                                        "sync_state",
                                        false
                                    )
                                ) {
                                    // delete the pair from the firestore
                                    selectedPair.state = 3
                                    pairsViewModel.updatePair(selectedPair)
                                } else {
                                    // delete pair from db
                                    selectedPair.image?.let { File(selectedPair.image).delete() }
                                    pairsViewModel.deletePair(selectedPair)
                                }
                            }
                        }
                        // Same rule for pigeons.
                        R.id.nav_pigeons -> {
                            // task : delete pigeons from database
                            pigeonsFrag.selectedPigeons.iterator().forEach { selectedPigeon ->
                                if (mAuth.currentUser != null && pref.getBoolean(
                                        "sync_state",
                                        false
                                    )
                                ) {
                                    // delete pigeon from the firestore and the database
                                    selectedPigeon.state = 3
                                    pigeonsViewModel.updatePigeon(selectedPigeon)
                                } else {
                                    // delete pigeon from db
                                    selectedPigeon.image?.let { File(selectedPigeon.image).delete() }
                                    pigeonsViewModel.deletePigeon(selectedPigeon)
                                }
                            }
                        }
                        // Same rule for tasks, which have no image file.
                        R.id.nav_tasks -> {
                            // task: delete tasks from database
                            tasksFrag.selectedTasks.iterator().forEach { task ->
                                if (mAuth.currentUser != null && pref.getBoolean(
                                        "sync_state",
                                        false
                                    )
                                ) {
                                    // delete the task from the firestore
                                    task.state = 3
                                    tasksViewModel.update(task)
                                } else {
                                    // delete task from db
                                    tasksViewModel.delete(task)
                                }
                            }
                        }
                    }
                    // Leaving selection mode clears the fragment's selected set and restores the
                    // normal toolbar before the snackbar confirms.
                    updateToolbar(0)
                    Snackbar.make(
                        findViewById<CoordinatorLayout>(ViewIds.snack_root),
                        getString(R.string.delete_success),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
                alertDialog.setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                alertDialog.setIcon(R.drawable.ic_action_delete_dark)
                alertDialog.show()
            }
            R.id.action_feedbacks -> {
                Navigation.findNavController(this, R.id.nav_host).navigate(R.id.nav_my_feedbacks)
            }
            // Fetches and activates remote config, then parses its languages JSON. Each entry of
            // the videos array gives a display name and a code, kept in parallel so the tapped
            // index picks the code. The listener runs on completion whether or not the fetch
            // succeeded, and then reads whatever values are active.
            R.id.action_videos_lang -> {
                mRemoteConfig.fetchAndActivate().addOnCompleteListener {
                    // set strings
                    val languagesJson = mRemoteConfig.getString("languages")
                    val videos = JSONObject(languagesJson).getJSONArray("videos")
                    // items and codes share indexes: entry i's name goes to items[i] and its code
                    // to codes[i].
                    val items = Array<CharSequence>(videos.length()) { "" }
                    val codes = arrayListOf<String>()
                    for (i in 0 until videos.length()) {
                        // fill arrays
                        items[i] = videos.getJSONObject(i).getString("name")
                        codes.add(videos.getJSONObject(i).getString("code"))

                    }
                    // show dialog
                    MaterialAlertDialogBuilder(this)
                        .setTitle(getString(R.string.change_videos_language))
                        .setItems(items) { dialog, which ->
                            // save movies language
                            pref.edit()
                                .putString("videos_lang", codes[which])
                                .apply()
                            // reload videos list
                            videosFrag.loadVideoList()
                            // dismiss
                            dialog.dismiss()
                        }
                        .show()
                }
            }
            R.id.action_settings -> {
                Navigation.findNavController(this, R.id.nav_host).navigate(R.id.nav_settings)
            }
            // The dialog shows at once, but the type spinner is filled only when the Firestore
            // menu arrives. The checkbox starts from storeFrag.isAllCities.
            R.id.action_store_filter -> {
                val dialog = MaterialAlertDialogBuilder(this)
                dialog.setTitle(getString(R.string.filter))

                val dialogView = layoutInflater.inflate(R.layout.dialog_filter_store, null)
                dialog.setView(dialogView)
                val typeSpinner = dialogView.findViewById<Spinner>(R.id.filter_type_dropdown)
                val countryFilterCheckBox = dialogView.findViewById<CheckBox>(R.id.country_filter)
                countryFilterCheckBox.isChecked = storeFrag.isAllCities

                val filterTypesList = arrayListOf<String>()
                filterTypesList.add(getString(R.string.all))
                // Arabic locales read the ar menu collection; every other language reads en.
                val lang = when (AppUtils.getLocale(this).language) {
                    Locale("ar").language -> "ar"
                    else -> "en"
                }
                fireStore.collection("menus")
                    .document("store_ad_types")
                    .collection(lang)
                    .get()
                    .addOnSuccessListener { typesCollection ->
                        val types = arrayListOf<Triple<Int, Int, String>>()
                        // Each document id must parse as an Int, and each document needs order and
                        // type fields. A missing field throws NullPointerException.
                        typesCollection.iterator().forEach { adType ->
                            types.add(
                                Triple(
                                    adType.id.toInt(),
                                    adType.getLong("order")?.toInt()
                                        ?: throw NullPointerException(),
                                    adType.getString("type") ?: throw NullPointerException()
                                )
                            )
                        }
                        // Sorting by order sets the spinner sequence. For example, documents with
                        // orders 3, 1, 2 are listed as the second, the third, then the first.
                        if (types.size > 1) {
                            // sort the types by their order
                            types.sortWith(compareBy { it.second })
                        }
                        val typesList = arrayListOf<String>()
                        types.iterator().forEach {
                            typesList.add(it.third)
                            // storeFilterIds gains ids in the same order as the labels, offset by
                            // one from spinner positions because of All.
                            storeFilterIds.add(it.first)
                        }
                        filterTypesList.addAll(typesList)
                        val adapter = ArrayAdapter(
                            this,
                            android.R.layout.simple_spinner_item,
                            filterTypesList
                        )
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        typeSpinner.adapter = adapter
                        // Preselects the current filter. A null adFilter gives 0, which is All;
                        // otherwise the spinner takes the id's index plus one. For example, ids
                        // [5, 2, 9] with adFilter 2 give position 2, and an id not in the list
                        // gives -1 + 1 = 0.
                        typeSpinner.setSelection(
                            when (storeFrag.adFilter) {
                                null -> 0
                                else -> storeFilterIds.indexOf(storeFrag.adFilter!!) + 1
                            }
                        )
                    }
                // Position 0 clears the type filter, and a position p above 0 uses
                // storeFilterIds[p - 1]. Any exception, such as a still-empty spinner whose
                // position is -1, falls back to no type filter. Every path stores the checkbox
                // state in isAllCities and reloads with loadAds(false).
                dialog.setPositiveButton(getString(R.string.ok)) { _, _ ->
                    // check
                    try {
                        if (typeSpinner.selectedItemPosition == 0) {
                            // no filter
                            storeFrag.adFilter = null
                            storeFrag.isAllCities = countryFilterCheckBox.isChecked
                            // reload ads list
                            storeFrag.loadAds(false)
                        } else {
                            // minus 1
                            storeFrag.adFilter = storeFilterIds[typeSpinner.selectedItemPosition - 1]
                            storeFrag.isAllCities = countryFilterCheckBox.isChecked
                            // reload ads list
                            storeFrag.loadAds(false)
                        }
                    } catch (e: Exception) {
                        storeFrag.adFilter = null
                        storeFrag.isAllCities = countryFilterCheckBox.isChecked
                        // reload ads list
                        storeFrag.loadAds(false)
                    }
                }
                dialog.setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                dialog.show()
            }
            else -> super.onOptionsItemSelected(item)
        }
        // return
        return true
    }

    /**
     * Syncs the drawer toggle's icon with the drawer's open state once the activity's saved state
     * is restored.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        drawerToggle.syncState()
    }

    /**
     * Rebuilds the menu for the current destination each time it is prepared;
     * invalidateOptionsMenu in updateToolbar triggers this. The pairs, pigeons and tasks screens
     * share the main menu, and its search view is reassigned and given this activity as text
     * listener. Videos and store get their own menus, and any other destination gets an empty
     * menu.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        when (Navigation.findNavController(this, R.id.nav_host).currentDestination?.id) {
            R.id.nav_pairs -> {
                menuInflater.inflate(R.menu.main, menu)
                searchView = menu?.findItem(R.id.action_search)!!.actionView as SearchView
                searchView.queryHint = "${getString(R.string.action_search)}..."
                searchView.setOnQueryTextListener(this)
            }
            R.id.nav_pigeons -> {
                menuInflater.inflate(R.menu.main, menu)
                searchView = menu?.findItem(R.id.action_search)!!.actionView as SearchView
                searchView.queryHint = "${getString(R.string.action_search)}..."
                searchView.setOnQueryTextListener(this)
            }
            R.id.nav_tasks -> {
                menuInflater.inflate(R.menu.main, menu)
                searchView = menu?.findItem(R.id.action_search)!!.actionView as SearchView
                searchView.queryHint = "${getString(R.string.action_search)}..."
                searchView.setOnQueryTextListener(this)
            }
            R.id.nav_videos -> {
                menuInflater.inflate(R.menu.lang, menu)
            }
            R.id.nav_store -> {
                menuInflater.inflate(R.menu.store, menu)
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Every fifth call by a non-pro user is an interstitial turn, and calls one to four open the
     * ad screen directly. On that turn the counter resets. A loaded interstitial is shown, and the
     * ad screen opens after it closes, followed by a fresh load. If none is loaded, a load starts
     * and the ad screen opens at once. For pro users the counter passes 5 without a reset, so they
     * never reach a turn.
     */
    fun showStoreAd(storeAd: String) {
        ++adClickCount
        if (adClickCount == 5 && !AppUtils.isProUser(this)) {
            adClickCount = 0
            if (interstitialAd.isLoaded) {
                interstitialAd.show()
                interstitialAd.adListener = object : AdListener() {
                    override fun onAdClosed() {
                        initInterstitialAd()
                        startAdActivity(storeAd)
                    }
                }
            } else {
                initInterstitialAd()
                startAdActivity(storeAd)
            }
        } else {
            startAdActivity(storeAd)
        }
    }

    /**
     * Passes the store ad string to AdActivity under the storeAd extra.
     */
    private fun startAdActivity(storeAd: String) {
        val adIntent = Intent(this, AdActivity::class.java)
        adIntent.putExtra("storeAd", storeAd)
        startActivity(adIntent)
    }

    // update the toolbar to allow for selection mode
    fun updateToolbar(newState: Int) {
        val mainToolbar = findViewById<MaterialToolbar>(ViewIds.mainToolbar)
        mainToolbar.menu.clear()
        when (newState) {
            // Normal mode sets the title for each destination and calls invalidateOptionsMenu so
            // onPrepareOptionsMenu restores that destination's menu. It then shows the add button
            // and resets the fragment's selection flag, count and set. The try covers a fragment
            // field not set yet.
            0 -> {
                // show navigation view toggle
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
                supportActionBar?.setDisplayShowHomeEnabled(false)
                drawerToggle.isDrawerIndicatorEnabled = true
                when (Navigation.findNavController(this, R.id.nav_host).currentDestination?.id) {
                    R.id.nav_pairs -> {
                        mainToolbar.title = getString(R.string.follow_up_chick)
                        invalidateOptionsMenu()
                        try {
                            findViewById<ExtendedFloatingActionButton>(ViewIds.fab_add_pair).show()
                            pairsFrag.isSelectionMode = false
                            pairsFrag.selectedCount = 0
                            pairsFrag.selectedPairs.clear()
                            pairsFrag.adapter.notifyDataSetChanged()
                        } catch (e: Exception) {
                            // ignore
                        }
                    }
                    R.id.nav_pigeons -> {
                        mainToolbar.title = getString(R.string.my_pigeons)
                        invalidateOptionsMenu()
                        try {
                            findViewById<ExtendedFloatingActionButton>(ViewIds.fab_add_pigeon).show()
                            pigeonsFrag.isSelectionMode = false
                            pigeonsFrag.selectedCount = 0
                            pigeonsFrag.selectedPigeons.clear()
                            pigeonsFrag.adapter.notifyDataSetChanged()
                        } catch (e: Exception) {
                            // ignore
                        }
                    }
                    R.id.nav_tasks -> {
                        mainToolbar.title = getString(R.string.notes)
                        invalidateOptionsMenu()
                        try {
                            findViewById<ExtendedFloatingActionButton>(ViewIds.fab_add_task).show()
                            tasksFrag.isSelectionMode = false
                            tasksFrag.selectedCount = 0
                            tasksFrag.selectedTasks.clear()
                            tasksFrag.adapter.notifyDataSetChanged()
                        } catch (e: Exception) {
                            // ignore
                        }
                    }
                }
            }
            // The first three lines set normal defaults. Each list destination then sets its
            // fragment's selection flag and swaps the drawer icon for up. It also hides its add
            // button, inflates selected_main into the toolbar and asks the fragment to update its
            // title with the selected count. Other destinations stay in the normal state.
            1 -> {
                // show navigation view toggle
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
                supportActionBar?.setDisplayShowHomeEnabled(false)
                drawerToggle.isDrawerIndicatorEnabled = true
                when (Navigation.findNavController(this, R.id.nav_host).currentDestination?.id) {
                    R.id.nav_pairs -> {
                        pairsFrag.isSelectionMode = true
                        drawerToggle.isDrawerIndicatorEnabled = false
                        supportActionBar?.setDisplayHomeAsUpEnabled(true)
                        supportActionBar?.setDisplayShowHomeEnabled(true)
                        findViewById<ExtendedFloatingActionButton>(ViewIds.fab_add_pair).hide()
                        findViewById<MaterialToolbar>(ViewIds.mainToolbar)
                            .inflateMenu(R.menu.selected_main)
                        pairsFrag.updateTitle(pairsFrag.selectedCount)
                        pairsFrag.adapter.notifyDataSetChanged()
                    }
                    R.id.nav_pigeons -> {
                        pigeonsFrag.isSelectionMode = true
                        drawerToggle.isDrawerIndicatorEnabled = false
                        supportActionBar?.setDisplayHomeAsUpEnabled(true)
                        supportActionBar?.setDisplayShowHomeEnabled(true)
                        findViewById<ExtendedFloatingActionButton>(ViewIds.fab_add_pigeon).hide()
                        findViewById<MaterialToolbar>(ViewIds.mainToolbar)
                            .inflateMenu(R.menu.selected_main)
                        pigeonsFrag.updateTitle(pigeonsFrag.selectedCount)
                        pigeonsFrag.adapter.notifyDataSetChanged()
                    }
                    R.id.nav_tasks -> {
                        tasksFrag.isSelectionMode = true
                        drawerToggle.isDrawerIndicatorEnabled = false
                        supportActionBar?.setDisplayHomeAsUpEnabled(true)
                        supportActionBar?.setDisplayShowHomeEnabled(true)
                        findViewById<ExtendedFloatingActionButton>(ViewIds.fab_add_task).hide()
                        findViewById<MaterialToolbar>(ViewIds.mainToolbar)
                            .inflateMenu(R.menu.selected_main)
                        tasksFrag.updateTitleForSelection(tasksFrag.selectedCount)
                        tasksFrag.adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }
}
