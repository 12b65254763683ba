/*
 * Drives MainActivity's videos and diseases screens under Robolectric. Screens are opened through
 * the drawer, the toolbar or the NavController, and the tests check the RecyclerView rows, the
 * warning panel, stored preferences and documents. Each test seeds Firestore documents and the
 * "videos_lang" preference before Host.start(). It then alternates a UI action with Host.idle() or
 * waitFor, so posted work lands before asserting. Rows are read only after list() measures and
 * lays out the RecyclerView, so texts(), channelsOf() and findViewHolderForAdapterPosition see its
 * children. store.clear() and config.clear() run both before and after every test, so seeded
 * values do not leak between tests.
 */
package com.torsatra.pigeons

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.storage.FirebaseStorage
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Every test runs with the PlayServicesPresent shadow installed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class])
class VideosTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The app's default preferences. Whether "videos_lang" is set here decides if the videos
     * screen asks for a language first, as the first test shows.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val store = FirebaseFirestore.getInstance()
    private val config = FirebaseRemoteConfig.getInstance()

    @Before
    fun host() {
        Host.prepare()
        store.clear()
        config.clear()
        // Runs before any activity starts, so every test begins with "intro" stored as false.
        prefs.edit().putBoolean("intro", false).commit()
    }

    @After
    fun clean() {
        store.clear()
        config.clear()
    }

    private fun drawer(main: MainActivity, id: Int) {
        // Calls the activity's selection handler directly with the menu item, then idles so the
        // resulting navigation and loads finish before the caller asserts.
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(id))
        Host.idle()
    }

    private fun destination(main: MainActivity) = Navigation.findNavController(main, R.id.nav_host).currentDestination!!.id

    private fun pickInLatestDialog(index: Int) {
        // Clicks row [index] of the latest dialog's list with a freshly created item view, as a
        // tap would. In these tests index 0 stores "en" and index 1 stores "ar".
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.adapter.getView(index, null, list), index, 0)
        Host.idle()
    }

    /** Waits (bounded) for what OkHttp's threads post to the main looper. */
    private fun waitFor(condition: () -> Boolean) {
        // Polls every 50 ms for at most 5000 ms, about 100 rounds, idling after each sleep. On
        // timeout it returns quietly, and the caller's next assertion reports the failure.
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            Host.idle()
        }
    }

    private fun list(main: MainActivity): RecyclerView = main.findViewById<RecyclerView>(R.id.list).also {
        // Measures and lays out at 1080 by 1920 before returning, because rows exist as children
        // for getChildAt and findViewHolderForAdapterPosition only after a layout pass.
        it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        it.layout(0, 0, 1080, 1920)
    }

    /**
     * Reads only the rows laid out as children, giving the visible titles in order; with no rows
     * it returns an empty list.
     */
    private fun texts(main: MainActivity) = list(main).let { l ->
        (0 until l.childCount).map { l.getChildAt(it).findViewById<TextView>(R.id.list_item_text).text.toString() }
    }

    private fun channelsOf(main: MainActivity, count: Int): List<String> {
        Host.idle()
        // A row counts as loaded only when its title holds " - " and does not end with "- ". So
        // "Care - Racing Pigeon Care" passes, while a title still missing the part after the dash
        // does not.
        waitFor { texts(main).let { t -> t.size == count && t.all { it.contains(" - ") && !it.endsWith("- ") } } }
        return texts(main)
    }

    /**
     * Null when the warning root is not VISIBLE; otherwise it returns the warning text.
     */
    private fun warning(main: MainActivity): String? = main.findViewById<View>(R.id.warn_root)
        .takeIf { it.visibility == View.VISIBLE }?.let { main.findViewById<TextView>(R.id.warn_text).text.toString() }

    private fun category(n: Int) = Bundle().apply { putInt("category", n) }

    @Test
    fun videosAskTheLanguageOnceAndListItsCategories() {
        val main = Host.start() as MainActivity
        drawer(main, R.id.nav_videos)
        // The first visit without "videos_lang" shows the language dialog. Choosing entry 0 stores
        // "en" and loads that language's categories.
        pickInLatestDialog(0)
        assertEquals("en", prefs.getString("videos_lang", null))
        assertEquals(listOf("Care", "Racing"), texts(main))
        assertEquals(R.id.nav_videos, main.findViewById<NavigationView>(R.id.nav_view).checkedItem!!.itemId)

        // Leaving and coming back must not ask again, so the number of shown dialogs stays at 1
        // and the same categories show.
        drawer(main, R.id.nav_dashboard)
        drawer(main, R.id.nav_videos)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals(listOf("Care", "Racing"), texts(main))
    }

    @Test
    fun toolbarLanguageMenuReloadsTheCategories() {
        prefs.edit().putString("videos_lang", "en").commit()
        val main = Host.start() as MainActivity
        drawer(main, R.id.nav_videos)
        // The toolbar action reopens the language choice even though "en" is already stored. Entry
        // 1 switches to "ar" and reloads the list.
        assertTrue(main.findViewById<MaterialToolbar>(R.id.mainToolbar).menu.performIdentifierAction(R.id.action_videos_lang, 0))
        Host.idle()
        pickInLatestDialog(1)
        assertEquals("ar", prefs.getString("videos_lang", null))
        assertEquals(listOf("رعاية", "سباقات"), texts(main))
    }

    @Test
    fun warningTextsOpenMyFeedbacks() {
        prefs.edit().putString("videos_lang", "en").commit()
        val main = Host.start() as MainActivity
        drawer(main, R.id.nav_videos)
        // The warning view leads to My Feedbacks from the category list and, below, from a
        // channels page for category 1.
        main.findViewById<View>(R.id.warning).performClick()
        Host.idle()
        assertEquals(R.id.nav_my_feedbacks, destination(main))

        Navigation.findNavController(main, R.id.nav_host).navigate(R.id.nav_channels, category(1))
        Host.idle()
        main.findViewById<View>(R.id.warning).performClick()
        Host.idle()
        assertEquals(R.id.nav_my_feedbacks, destination(main))
    }

    @Test
    fun availabilityListWithoutThisVersionButANewerOneShowsItsMessage() {
        prefs.edit().putString("videos_lang", "en").commit()
        // With this first availability list the categories still load. The second list, read on
        // the next visit, shows the listed message instead, with retry INVISIBLE and no rows.
        config.setValue("availability", """[{"videos":"38,39"},{"videos":"Videos need a newer version of the app."}]""")
        val main = Host.start() as MainActivity
        drawer(main, R.id.nav_videos)
        assertEquals(listOf("Care", "Racing"), texts(main))

        config.setValue("availability", """[{"videos":"39,41"},{"videos":"Videos need a newer version of the app."}]""")
        drawer(main, R.id.nav_dashboard)
        drawer(main, R.id.nav_videos)
        assertEquals("Videos need a newer version of the app.", warning(main))
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.retry).visibility)
        assertEquals(emptyList<String>(), texts(main))
    }

    @Test
    fun categoryListsItsVideosBestRatedFirstWithTypeAndChannel() {
        // A 5.0 rating on vid002 puts it ahead of the other video, whose row shows 4.5, so the
        // rows are asserted in the order 5 then 4.5.
        store.collection("videos").document("en").collection("1").document("vid002").set(mapOf("rating" to 5.0))
        prefs.edit().putString("videos_lang", "en").commit()
        val main = Host.start() as MainActivity
        drawer(main, R.id.nav_videos)
        list(main).getChildAt(0).performClick()
        Host.idle()
        assertEquals(R.id.nav_channels, destination(main))
        assertEquals(listOf("Care - Racing Pigeon Care", "Care - Loft Keeping Basics"), channelsOf(main, 2))
        // Thumbnails load asynchronously, so the test waits until both rows hold a BitmapDrawable
        // before asserting it.
        waitFor { (0..1).all { list(main).getChildAt(it).findViewById<ImageView>(R.id.list_item_image).drawable is BitmapDrawable } }
        assertEquals(listOf(true, true), (0..1).map { list(main).getChildAt(it).findViewById<ImageView>(R.id.list_item_image).drawable is BitmapDrawable })
        assertEquals(listOf(5f, 4.5f), (0..1).map { list(main).getChildAt(it).findViewById<RatingBar>(R.id.rating_bar).rating })
    }

    @Test
    fun aVideoTheApiDoesNotKnowShowsTheWarning() {
        // The category's documents name a video the API does not know. The channels page must then
        // show the connection error warning.
        store.collection("videos").document("en").collection("1").document("vid404").set(mapOf("rating" to 4.0))
        prefs.edit().putString("videos_lang", "en").commit()
        val main = Host.start() as MainActivity
        drawer(main, R.id.nav_videos)
        Navigation.findNavController(main, R.id.nav_host).navigate(R.id.action_nav_videos_to_nav_channels, category(1))
        waitFor { warning(main) != null }
        assertEquals(main.getString(R.string.connection_error), warning(main))
    }

    @Test
    fun videoPageOpensTheVideoAndKeepsTheUsersOwnRating() {
        // Signs up a user first so the rating document can be keyed by its uid. The stored 2.0
        // must then appear on the video page's bar.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("keeper@example.com", "secret12")
        Host.idle()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val ratings = store.collection("videos").document("en").collection("1").document("vid001").collection("ratings")
        ratings.document(uid).set(mapOf("rating" to 2.0))
        prefs.edit().putString("videos_lang", "en").commit()
        val main = Host.start() as MainActivity
        drawer(main, R.id.nav_videos)
        Navigation.findNavController(main, R.id.nav_host).navigate(R.id.action_nav_videos_to_nav_channels, category(1))
        channelsOf(main, 2)
        list(main).getChildAt(0).performClick()
        Host.idle()
        assertEquals(R.id.nav_video, destination(main))
        val bar = main.findViewById<MaterialRatingBar>(R.id.rating_bar)
        assertEquals(2f, bar.rating)

        main.findViewById<View>(R.id.thumbnail).performClick()
        // Clicking the thumbnail starts an ACTION_VIEW intent whose URL is built from the video
        // id.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.youtube.com/watch?v=vid001", intent.dataString)

        // Changing the bar writes the new value to the same user's rating document. The read below
        // gets its listener run by the following Host.idle().
        bar.rating = 4f
        Host.idle()
        var stored: Double? = null
        ratings.document(uid).get().addOnSuccessListener { stored = it.getDouble("rating") }
        Host.idle()
        assertEquals(4.0, stored!!, 0.0)
    }

    @Test
    fun diseasesPageIsShownWithTheBannerForFreeUsers() {
        val main = Host.start() as MainActivity
        drawer(main, R.id.nav_diseases)
        assertEquals(R.id.nav_diseases, destination(main))
        assertEquals(main.getString(R.string.pigeons_diseases), main.findViewById<MaterialToolbar>(R.id.mainToolbar).title)
        assertEquals(R.id.nav_diseases, main.findViewById<NavigationView>(R.id.nav_view).checkedItem!!.itemId)
        assertTrue(Host.visibleTexts(main.window.decorView).contains(main.getString(R.string.l2_diseases_title)))
        assertTrue(main.findViewById<AdView>(R.id.adView).isLoading)
    }

    @Test
    fun offlineScreensShowTheWarningAndRetryLoads() {
        prefs.edit().putString("videos_lang", "en").commit()
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The original network info is kept so it can be restored after each offline step.
        val network = manager.activeNetworkInfo
        // With no network, the categories page, the channels page and the video page each show the
        // connection error. On the first two, retry after restoring the network clears the warning
        // and loads the rows.
        shadowOf(manager).setActiveNetworkInfo(null)
        val main = Host.start() as MainActivity
        drawer(main, R.id.nav_videos)
        assertEquals(main.getString(R.string.connection_error), warning(main))
        shadowOf(manager).setActiveNetworkInfo(network)
        main.findViewById<View>(R.id.retry).performClick()
        Host.idle()
        assertEquals(null, warning(main))
        assertEquals(listOf("Care", "Racing"), texts(main))

        shadowOf(manager).setActiveNetworkInfo(null)
        Navigation.findNavController(main, R.id.nav_host).navigate(R.id.action_nav_videos_to_nav_channels, category(1))
        Host.idle()
        assertEquals(main.getString(R.string.connection_error), warning(main))
        shadowOf(manager).setActiveNetworkInfo(network)
        main.findViewById<View>(R.id.retry).performClick()
        assertEquals(2, channelsOf(main, 2).size)

        shadowOf(manager).setActiveNetworkInfo(null)
        Navigation.findNavController(main, R.id.nav_host).navigate(R.id.action_nav_channels_to_nav_video,
            category(1).apply { putString("id", "vid001") })
        Host.idle()
        assertEquals(main.getString(R.string.connection_error), warning(main))
    }

    @Test
    fun aRecycledChannelRowShowsOnlyItsNewVideo() {
        // vid002 gets views but no rating, so its row at position 1 starts with the rating bar
        // GONE.
        store.collection("videos").document("en").collection("1").document("vid002").set(mapOf("views" to 1))
        prefs.edit().putString("videos_lang", "en").commit()
        val main = Host.start() as MainActivity
        drawer(main, R.id.nav_videos)
        Navigation.findNavController(main, R.id.nav_host).navigate(R.id.action_nav_videos_to_nav_channels, category(1))
        channelsOf(main, 2)
        val row = list(main).findViewHolderForAdapterPosition(1)!!
        assertEquals(View.GONE, row.itemView.findViewById<RatingBar>(R.id.rating_bar).visibility)
        // scrolled away and back before its answers arrive, then bound to the rated video
        list(main).adapter!!.onBindViewHolder(row, 1)
        // Binding the holder to 1 and then 0 leaves position 1's requests outstanding. After
        // position 0's title arrives, five more rounds give any late answer for 1 time to land.
        // The row must still show position 0's title and a visible rating bar.
        list(main).adapter!!.onBindViewHolder(row, 0)
        val title = row.itemView.findViewById<TextView>(R.id.list_item_text)
        waitFor { title.text.endsWith("Basics") }
        repeat(5) { Thread.sleep(50); Host.idle() }
        assertEquals("Care - Loft Keeping Basics", title.text.toString())
        assertEquals(View.VISIBLE, row.itemView.findViewById<RatingBar>(R.id.rating_bar).visibility)
    }

    @Test
    fun aRecycledCategoryTileDoesNotTakeTheImageOfItsEarlierCategory() {
        // Uploads the red JPEG and stores its download URL as category 1's image. Host.idle() runs
        // before .result is read, so the URL task has completed.
        val image = FirebaseStorage.getInstance().reference.child("test/tile.jpg")
        image.putFile(Uri.fromFile(File(app.cacheDir, "tile.jpg").apply { writeBytes(jpeg()) }))
        store.document("menus/videos_types/en/1").set(mapOf("type" to "Care", "image" to image.downloadUrl.also { Host.idle() }.result.toString()))
        prefs.edit().putString("videos_lang", "en").commit()
        val main = Host.start() as MainActivity
        drawer(main, R.id.nav_videos)
        val tile = list(main).findViewHolderForAdapterPosition(0)!!
        val picture = tile.itemView.findViewById<ImageView>(R.id.list_item_image)
        waitFor { picture.drawable is BitmapDrawable }
        // the tile is bound again to the first category, then at once to the second (no image)
        list(main).adapter!!.onBindViewHolder(tile, 0)
        // Category 2 has no image, so after the extra rounds the tile must not show the bitmap
        // from category 1's earlier load.
        list(main).adapter!!.onBindViewHolder(tile, 1)
        repeat(5) { Thread.sleep(50); Host.idle() }
        assertEquals("Racing", tile.itemView.findViewById<TextView>(R.id.list_item_text).text.toString())
        assertFalse(picture.drawable is BitmapDrawable)
    }
}
