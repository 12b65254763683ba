/*
 * Drives the store, favourites, my-ads, feedback and add-ad screens of MainActivity and AdActivity
 * under Robolectric, against Firestore, Storage and Remote Config instances that host() clears
 * before every test. Tests seed ads with ad(), which writes documents into the "store" collection,
 * and open screens through the drawer or an AdActivity intent. They call Host.idle() after each
 * step so that pending asynchronous answers reach the UI before anything is asserted. Results are
 * read back from views, from the default shared preferences or from Firestore documents through
 * doc(). Several tests rebind a row's holder to another position before idling, to check that a
 * late answer acts on the ad that was clicked and not on the row's current ad. The private Gallery
 * provider serves the image picker the files that gallery() writes.
 */
package com.torsatra.pigeons

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.preference.PreferenceManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.intentservice.chatui.ChatView
import com.github.ivbaranov.mfb.MaterialFavoriteButton
import com.google.android.material.navigation.NavigationView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class])
class StoreTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use reads the default preferences of the application afresh.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Getters rather than stored values, so each use fetches the instance after host() has cleared
     * it.
     */
    private val db get() = FirebaseFirestore.getInstance()
    private val storage get() = FirebaseStorage.getInstance()

    /**
     * Runs before each test: prepares the host, empties the three Firebase stores, and marks the
     * intro as seen so that Host.start() lands on MainActivity, as StartTest shows.
     */
    @Before
    fun host() {
        Host.prepare()
        db.clear()
        storage.clear()
        FirebaseRemoteConfig.getInstance().clear()
        prefs.edit().putBoolean("intro", false).commit()
    }

    // ---- helpers ----

    private fun located() = prefs.edit().putString("country_v2", "EG").putString("city_v2", "Cairo").commit()

    /**
     * Creates a new account rather than signing in to an existing one, then idles so the auth task
     * completes; the !! fails the test if no uid resulted.
     */
    private fun signIn(): String {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("keeper@example.com", "secret1")
        Host.idle()
        return FirebaseAuth.getInstance().uid!!
    }

    /**
     * Writes one ad with every field the screens read. seconds becomes addedDate, which orders the
     * list (a larger value is newer). The defaults place the ad in Cairo, EG, as type 1, owned by
     * "seller", with one image and WhatsApp on. The write is idled so that the ad exists before
     * any screen queries it.
     */
    private fun ad(id: String, seconds: Long = 1000, city: String = "Cairo", type: Long = 1, uid: String = "seller",
                   images: List<String> = listOf("gs://b/store/$id.jpg"), whatsApp: Boolean = true) {
        db.collection("store").document(id).set(hashMapOf(
            "userUid" to uid, "country" to "EG", "city" to city, "images" to images,
            "title" to "T $id", "description" to "D $id", "adType" to type, "price" to 150L, "currency" to "EGP",
            "addedDate" to Timestamp(seconds, 0), "phoneNumber" to "+201001234567", "whatsApp" to whatsApp))
        Host.idle()
    }

    /**
     * Reads a document synchronously: get() starts the task, and the idle inside also lets it
     * finish before result is taken.
     */
    private fun doc(path: String) = db.document(path).get().also { Host.idle() }.result!!

    /**
     * Uploads a three-byte temporary file to path and returns its download URL. Tests use these
     * URLs as an ad's images, so a deletion can be checked by the URL no longer resolving.
     */
    private fun storedImage(path: String): String {
        val file = File.createTempFile("img", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        storage.reference.child(path).putFile(Uri.fromFile(file))
        return storage.reference.child(path).downloadUrl.also { Host.idle() }.result.toString()
    }

    /** The app from its launcher to MainActivity, then the drawer item [item]. */
    private fun drawer(item: Int): MainActivity {
        // performIdentifierAction acts like a tap on the drawer item without opening the drawer;
        // the idle lets the destination's first queries answer.
        val main = Host.start() as MainActivity
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        Host.idle()
        return main
    }

    /**
     * Measures the list and lays it out at 1080×2400, so RecyclerView creates child views; without
     * a layout pass getChildAt(0) would return null.
     */
    private fun list(main: MainActivity) = main.findViewById<RecyclerView>(R.id.store_list)
        .also { it.measure(0, 0); it.layout(0, 0, 1080, 2400) }

    /**
     * The adapter's storeList ids in order, with null entries kept, so slots without an ad appear
     * as null in the assertions.
     */
    private fun rows(main: MainActivity) = (list(main).adapter as StoreAdAdapter).storeList.map { it?.id }

    /**
     * Builds AdActivity through create, start and resume, with the ad id in the "storeAd" extra as
     * a tapped row sends it, then idles so the ad's document has loaded.
     */
    private fun adScreen(id: String): AdActivity {
        val screen = Robolectric.buildActivity(AdActivity::class.java,
            Intent(app, AdActivity::class.java).putExtra("storeAd", id)).setup().get()
        Host.idle()
        return screen
    }

    /**
     * Returns the most recent dialog; tests call it right after the action that shows the dialog,
     * because any later dialog would replace it.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /**
     * Calls the refresh listener directly, reading it by reflection from SwipeRefreshLayout's
     * private mListener field, because no swipe gesture is simulated; this is the same callback a
     * real pull invokes.
     */
    private fun pull(main: MainActivity) {
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Host.idle()
    }

    // ---- browse ----

    @Test
    fun storeListsTheCitysAdsNewestFirstTenAPageAndTheNextPageOnScrolling() {
        // Twelve Cairo ads with addedDate from 1001 to 1012 seconds, plus a newer Alexandria ad
        // that the city filter must drop even though it is the newest of all.
        located()
        for (i in 1..12) ad("c$i", seconds = 1000L + i)
        ad("alex", seconds = 5000, city = "Alexandria")
        val main = drawer(R.id.nav_store)
        // a free user gets an ad slot (null) after a page of five or more
        assertEquals((12 downTo 3).map { "c$it" } + null, rows(main))
        // a screen shorter than the page, scrolled to its end
        list(main).apply { layout(0, 0, 1080, 300) }.scrollBy(0, 100000)
        // The 300-pixel height and the large scroll bring the last row into view, which loads the
        // next page; c2 and c1 then follow the slot, so the slot stays between the two pages.
        Host.idle()
        assertEquals((12 downTo 3).map { "c$it" } + null + listOf("c2", "c1"), rows(main))
    }

    @Test
    fun withoutASavedLocationTheStoreAsksGetLocationAndKeepsIt() {
        // Only the telephony network country ISO is set, in lower case; with no saved country_v2
        // or city_v2, the store must save EG and Cairo before it lists c1.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("eg")
        ad("c1")
        val main = drawer(R.id.nav_store)
        assertEquals("EG", prefs.getString("country_v2", null))
        assertEquals("Cairo", prefs.getString("city_v2", null))
        assertEquals(listOf("c1"), rows(main))
    }

    @Test
    fun anErrorOffersRetryAndPullToRefreshReloads() {
        located()
        ad("c1")
        // The connected network info is kept so that it can be restored after the offline load.
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network the first load fails, and the connection error appears in
        // warn_text.
        network.setActiveNetworkInfo(null)
        val main = drawer(R.id.nav_store)
        assertEquals(app.getString(R.string.connection_error), text(main, R.id.warn_text))
        network.setActiveNetworkInfo(online)
        // Once the network is back, Retry must reload the list.
        main.findViewById<Button>(R.id.retry).performClick()
        Host.idle()
        assertEquals(listOf("c1"), rows(main))
        // c2 is newer (2000 s against the default 1000 s), so after the pull it leads the list.
        ad("c2", seconds = 2000)
        pull(main)
        assertEquals(listOf("c2", "c1"), rows(main))
    }

    @Test
    fun theFilterDialogPicksATypeAndAllCities() {
        located()
        // Three ads with addedDate falling in the order pigeon, food, alexFood; the two type-2 ads
        // are in Cairo and in Alexandria.
        ad("pigeon", seconds = 3000, type = 1)
        ad("food", seconds = 2000, type = 2)
        ad("alexFood", seconds = 1000, type = 2, city = "Alexandria")
        val main = drawer(R.id.nav_store)
        shadowOf(main).clickMenuItem(R.id.action_store_filter)
        Host.idle()
        var dialog = latestDialog()
        // The spinner lists "All" before the three types, so position 2 is type 2; the add-ad form
        // lists the same types without "All".
        val types = dialog.findViewById<Spinner>(R.id.filter_type_dropdown)!!
        assertEquals(listOf("All", "Pigeons", "Food and medicine", "Lofts and tools"),
            (0 until types.count).map { types.getItemAtPosition(it) })
        types.setSelection(2)
        // Checking country_filter widens the query from the saved city to the whole country, which
        // is why alexFood is listed.
        dialog.findViewById<CheckBox>(R.id.country_filter)!!.isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals(listOf("food", "alexFood"), rows(main))
        // opened again, the dialog shows the type in force
        shadowOf(main).clickMenuItem(R.id.action_store_filter)
        Host.idle()
        dialog = latestDialog()
        assertEquals("Food and medicine", dialog.findViewById<Spinner>(R.id.filter_type_dropdown)!!.selectedItem)
    }

    @Test
    fun anEmptyFilterResultKeepsItsMessage() {
        // The only ad is type 1 and the filter picks position 2, type 2, so the filtered query is
        // empty.
        located()
        ad("pigeon", type = 1)
        val main = drawer(R.id.nav_store)
        shadowOf(main).clickMenuItem(R.id.action_store_filter)
        Host.idle()
        latestDialog().findViewById<Spinner>(R.id.filter_type_dropdown)!!.setSelection(2)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        // Another layout pass and idle after the empty answer, so the assertion covers the state
        // after any work the layout triggers, not only the state right after the answer.
        list(main)
        Host.idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.warn_root).visibility)
        assertEquals(app.getString(R.string.no_ads), text(main, R.id.warn_text))
    }

    // ---- an ad ----

    @Test
    fun aRowOpensTheAdEveryTimeAlsoTheFifthWhenNoInterstitialLoads() {
        // The test name ties the fifth tap to an interstitial; with none loaded, every tap, the
        // fifth included, must still start AdActivity with the ad id.
        located()
        ad("c1")
        val main = drawer(R.id.nav_store)
        repeat(5) {
            list(main).getChildAt(0).performClick()
            val next = shadowOf(main).nextStartedActivity
            assertEquals(AdActivity::class.java.name, next.component!!.className)
            assertEquals("c1", next.getStringExtra("storeAd"))
        }
    }

    @Test
    fun theAdScreenShowsTheAdAndDialsTheSeller() {
        // Two image URLs give the pager two pages; the price is shown as the amount, a space and
        // the currency.
        ad("c1", images = listOf("gs://b/1.jpg", "gs://b/2.jpg"))
        val screen = adScreen("c1")
        assertEquals("T c1", text(screen, R.id.s_title))
        assertEquals("D c1", text(screen, R.id.s_description))
        assertEquals("150 EGP", text(screen, R.id.s_price))
        assertEquals(2, screen.findViewById<ViewPager>(R.id.pager).adapter!!.count)
        // For an ad whose userUid is not the signed-in user, fab_call dials the ad's phoneNumber
        // as a tel: URI; on the owner's own ad the same button deletes the ad instead (see
        // theOwnerDeletesTheAdFromItsScreen).
        screen.findViewById<View>(R.id.fab_call).performClick()
        val dial = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+201001234567", dial.dataString)
    }

    @Test
    fun aSharedLinkOpensTheAdAndShareSendsALinkBackToIt() {
        ad("c1")
        // The VIEW intent carries the ad's address percent-encoded in the link query parameter,
        // and AdActivity must take the id from the id parameter of that inner address.
        val link = Uri.parse("https://links.example/?link=" + Uri.encode("https://listings.example/store/ad?id=c1"))
        val screen = Robolectric.buildActivity(AdActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        Host.idle()
        assertEquals("T c1", text(screen, R.id.s_title))
        screen.findViewById<View>(R.id.s_share).performClick()
        Host.idle()
        // The share click starts a chooser. The SEND intent is its EXTRA_INTENT, and its text
        // nests the ad id the same two levels deep as the incoming link.
        val send = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val shared = Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("c1", Uri.parse(shared.getQueryParameter("link")).getQueryParameter("id"))
    }

    @Test
    fun whatsAppOpensAChatWithTheSeller() {
        ad("c1")
        val screen = adScreen("c1")
        // With no WhatsApp package installed, the button starts nothing.
        screen.findViewById<View>(R.id.s_whatsapp).performClick()
        assertNull(shadowOf(screen).nextStartedActivity)
        // Registering a package named com.whatsapp is enough for the second tap to open its
        // Conversation activity.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.whatsapp"; applicationInfo = ApplicationInfo().apply { packageName = "com.whatsapp" } })
        screen.findViewById<View>(R.id.s_whatsapp).performClick()
        val chat = shadowOf(screen).nextStartedActivity
        assertEquals("com.whatsapp.Conversation", chat.component!!.className)
        // The jid is the ad's phone number without its leading plus, followed by the WhatsApp
        // server suffix.
        assertEquals("201001234567@s.whatsapp.net", chat.getStringExtra("jid"))
        // An ad stored with whatsApp false hides the button entirely.
        ad("c2", whatsApp = false)
        assertEquals(View.GONE, adScreen("c2").findViewById<View>(R.id.s_whatsapp).visibility)
    }

    @Test
    fun favouritesAreKeptLocallyWhenNotSynced() {
        ad("c1")
        val screen = adScreen("c1")
        val heart = screen.findViewById<MaterialFavoriteButton>(R.id.s_favourite)
        // Signed out, the heart writes the set under "favourite" in the default preferences; the
        // second toggle leaves an empty set rather than removing the key.
        heart.performClick(); Host.idle()
        assertEquals(setOf("c1"), prefs.getStringSet("favourite", null))
        heart.performClick(); Host.idle()
        assertEquals(emptySet<String>(), prefs.getStringSet("favourite", null))
    }

    @Test
    fun favouritesAreSyncedWhenSignedInWithSyncOn() {
        // Signed in with sync_state true, favourites are kept in the list field of
        // users/{uid}/favourite/ads instead of in the preferences.
        val uid = signIn()
        prefs.edit().putBoolean("sync_state", true).commit()
        located()
        ad("c1", seconds = 2000); ad("c2", seconds = 1000)
        // c1 is already favourited remotely, so the ad page must show a filled heart and leave the
        // list as it is.
        db.document("users/$uid/favourite/ads").set(hashMapOf("list" to listOf("c1"))); Host.idle()
        val screen = adScreen("c1")
        assertTrue(screen.findViewById<MaterialFavoriteButton>(R.id.s_favourite).isFavorite)
        assertEquals(listOf("c1"), doc("users/$uid/favourite/ads")["list"])
        // the heart of the store's second row, whose holder shows the first ad when the answer lands
        val main = drawer(R.id.nav_store)
        // Row 1 holds c2, the older ad. It is clicked, then its holder is rebound to position 0
        // (c1) before idling, and the stored list must gain c2, the ad that was clicked.
        val row = list(main).getChildAt(1)
        row.findViewById<MaterialFavoriteButton>(R.id.list_item_action).performClick()
        list(main).adapter!!.bindViewHolder(list(main).getChildViewHolder(row), 0)
        Host.idle()
        assertEquals(listOf("c1", "c2"), doc("users/$uid/favourite/ads")["list"])
        // With sync on, the preference set is never written.
        assertNull(prefs.getStringSet("favourite", null))
    }

    @Test
    fun theFavouritesListShowsTheSavedAdsThatStillExistAndOpensThem() {
        ad("c1"); ad("c2")
        // The saved set names c1 and an id with no store document; only ads that still exist are
        // listed.
        prefs.edit().putStringSet("favourite", setOf("c1", "gone")).commit()
        val main = drawer(R.id.nav_favorite)
        assertEquals(listOf("c1"), rows(main))
        // Five taps, as in the store test, and each one starts the ad.
        repeat(5) {
            list(main).getChildAt(0).performClick()
            assertEquals("c1", shadowOf(main).nextStartedActivity.getStringExtra("storeAd"))
        }
    }

    @Test
    fun anAdFavouritedOnItsPageIsListedInTheSameSession() {
        ad("c1"); ad("c2")
        // One MainActivity stays open while AdActivity instances come and go, so the favourites
        // screen must see changes made on an ad page in the same session.
        val main = Host.start() as MainActivity
        fun favourite(id: String) {
            adScreen(id).findViewById<MaterialFavoriteButton>(R.id.s_favourite).performClick()
            Host.idle()
        }
        fun favourites(): List<String?> {
            main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_favorite, 0)
            Host.idle()
            return rows(main)
        }
        favourite("c1")
        assertEquals(listOf("c1"), favourites())
        // signed in with sync, the list follows users/{uid}/favourite/ads
        signIn()
        prefs.edit().putBoolean("sync_state", true).commit()
        // After sign-in, the remote list holds only c2, so the favourites screen shows c2 and no
        // longer the local c1.
        favourite("c2")
        assertEquals(listOf("c2"), favourites())
    }

    @Test
    fun reportingAnAdStoresThisInstallationsTokenOnce() {
        ad("c1")
        // The instance-id token identifies this installation in an ad's report list.
        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token
        val screen = adScreen("c1")
        fun report() {
            screen.findViewById<View>(R.id.s_report).performClick()
            Host.idle()
        }
        report()
        // The first report creates reports/c1 holding this token alone, and the success text is
        // shown on the screen.
        assertEquals(listOf(token), doc("reports/c1")["list"])
        assertTrue(Host.visibleTexts(screen.window.decorView).contains(app.getString(R.string.ad_report_success)))
        // another installation's report is kept, and this one's stored once
        db.document("reports/c1").set(hashMapOf("list" to listOf("other"))); Host.idle()
        report(); report()
        assertEquals(listOf("other", token), doc("reports/c1")["list"])
    }

    /**
     * Polls up to 200 times, sleeping 20 ms and idling between checks, about 4 s at most. It never
     * fails on its own, so each caller asserts the condition again afterwards.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) { if (!condition()) { Thread.sleep(20); Host.idle() } }
    }

    @Test
    fun adsDeletedOnTheServerLeaveTheLocalFavouritesAtStartUp() {
        ad("c1")
        // The local set names c1 and an id that is absent from the store; at start-up the absent
        // id is dropped.
        prefs.edit().putStringSet("favourite", setOf("c1", "gone")).commit()
        Host.start()
        // The result of the clean-up is polled for, because a single idle is not relied on to
        // complete it.
        waitFor { prefs.getStringSet("favourite", null) == setOf("c1") }
        assertEquals(setOf("c1"), prefs.getStringSet("favourite", null))
    }

    @Test
    fun adsDeletedOnTheServerLeaveTheSyncedFavouritesAtStartUp() {
        val uid = signIn()
        prefs.edit().putBoolean("sync_state", true).commit()
        ad("c1")
        // The synced list must lose "gone" and keep c1.
        db.document("users/$uid/favourite/ads").set(hashMapOf("list" to listOf("gone", "c1"))); Host.idle()
        Host.start()
        waitFor { doc("users/$uid/favourite/ads")["list"] == listOf("c1") }
        assertEquals(listOf("c1"), doc("users/$uid/favourite/ads")["list"])
    }

    // ---- my ads ----

    @Test
    fun myAdsShowOwnAdsWithTheirExpiry() {
        val uid = signIn()
        // Remote Config sets the expiry to five days; the row shows addedDate plus five days,
        // which here crosses the month end.
        FirebaseRemoteConfig.getInstance().setValue("ad_expiry_days", "5")
        val added = Calendar.getInstance().apply { set(2024, Calendar.JANUARY, 28, 12, 0) }
        // addedDate takes whole seconds, so the Calendar milliseconds are divided by 1000.
        ad("mine", seconds = added.timeInMillis / 1000, uid = uid)
        // An ad by another user, which My ads excludes.
        ad("theirs")
        val main = drawer(R.id.nav_my_ads)
        assertEquals(listOf("mine"), rows(main))
        assertEquals("Ends on 2/2/2024", list(main).getChildAt(0).findViewById<TextView>(R.id.expire_time).text)
    }

    @Test
    fun deletingAnOwnAdFromTheListRemovesItsImagesAndDocument() {
        val uid = signIn()
        // Ad a has two stored images and b has one, so deleting a must remove exactly a's files
        // and a's document.
        val images = listOf(storedImage("store/$uid/a/1.jpg"), storedImage("store/$uid/a/2.jpg"))
        ad("a", uid = uid, images = images)
        // b is newer, so the tests look up each ad's index rather than assume it.
        ad("b", uid = uid, seconds = 2000, images = listOf(storedImage("store/$uid/b/1.jpg")))
        val main = drawer(R.id.nav_my_ads)
        val rowA = list(main).getChildAt(rows(main).indexOf("a"))
        rowA.findViewById<View>(R.id.list_item_action).performClick()
        // Confirms the delete dialog.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // the row is bound to another ad before the deletes answer, as on scrolling
        list(main).adapter!!.bindViewHolder(list(main).getChildViewHolder(rowA), rows(main).indexOf("b"))
        Host.idle()
        assertFalse(doc("store/a").exists())
        assertTrue(doc("store/b").exists())
        // Once deleted, the first image's download URL no longer resolves.
        assertFalse(storage.getReferenceFromUrl(images[0]).downloadUrl.also { Host.idle() }.isSuccessful)
        assertEquals(listOf("b"), rows(main))
    }

    @Test
    fun theOwnerDeletesTheAdFromItsScreen() {
        val uid = signIn()
        ad("a", uid = uid, images = listOf(storedImage("store/$uid/a/1.jpg")))
        val screen = adScreen("a")
        // On the owner's own ad the call button asks to delete instead of dialing.
        screen.findViewById<View>(R.id.fab_call).performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertFalse(doc("store/a").exists())
        // After the delete, the screen finishes itself.
        assertTrue(screen.isFinishing)
    }

    // ---- feedbacks ----

    @Test
    fun feedbackChatShowsTheMessagesWithTheirTimesAndSendsNew() {
        // ANDROID_ID names the feedback collection, so support/feedbacks/device1 holds this
        // device's messages.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device1")
        val sent = Date(1_600_000_000_000)
        // An admin message, seeded before the chat opens.
        db.document("support/feedbacks/device1/1600000000000").set(hashMapOf(
            "message" to "Hello", "timestamp" to Timestamp(sent), "admin" to true))
        Host.idle()
        val main = drawer(R.id.nav_my_feedbacks)
        val chat = main.findViewById<ChatView>(R.id.chat_view)
        // Each bubble shows the message and, on the next line, its time in the device's time
        // format.
        assertTrue(Host.visibleTexts(chat).contains("Hello\n" + DateFormat.getTimeFormat(main).format(sent)))
        // Child 1 of the ChatView is the input row: its child 0 is the text field and its child 1
        // the send button.
        val input = (chat.getChildAt(1) as ViewGroup).getChildAt(0) as EditText
        input.setText("A question")
        ((chat.getChildAt(1) as ViewGroup).getChildAt(1) as Button).performClick()
        Host.idle()
        // The collection must list both messages, Hello first, with the user's own message marked
        // admin false.
        val stored = db.collection("support/feedbacks/device1").get().also { Host.idle() }.result!!.documents
        assertEquals(listOf("Hello", "A question"), stored.map { it.getString("message") })
        assertEquals(false, stored[1].getBoolean("admin"))
    }

    // ---- add an ad ----

    private fun addAdScreen(main: MainActivity) =
        main.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.fragments[0] as AddAdFragment

    /** Two pictures in the device's gallery; the picker stand-in lists them. */
    private fun gallery() {
        // The list lives in a companion object, so it is cleared first so that files do not carry
        // over between tests.
        Gallery.files.clear()
        repeat(2) {
            val file = File.createTempFile("photo", ".png")
            // Each file is a real 40×30 PNG, so it can be decoded as an image.
            file.outputStream().use { out -> Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out) }
            Gallery.files.add(file)
        }
        // Registers Gallery under the "media" authority, the one that MediaStore content URIs use.
        Robolectric.setupContentProvider(Gallery::class.java, "media")
        // Both the newer and the older read permissions are granted, so access is in place on
        // either API level.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_EXTERNAL_STORAGE")
    }

    /**
     * Opens the picker dialog (tag "picker"), taps every cell of its grid (child 0 of the sheet),
     * then presses the second button of the sheet's third child to confirm; the grid needs a
     * layout pass before it has any cells.
     */
    private fun pickAll(form: AddAdFragment) {
        form.requireView().findViewById<View>(R.id.add_image).performClick()
        Host.idle()
        val picker = form.childFragmentManager.findFragmentByTag("picker") as DialogFragment
        val sheet = picker.requireView() as ViewGroup
        val grid = (sheet.getChildAt(0) as RecyclerView).also { it.measure(0, 0); it.layout(0, 0, 1080, 2400) }
        for (i in 0 until grid.childCount) grid.getChildAt(i).performClick()
        ((sheet.getChildAt(2) as ViewGroup).getChildAt(1) as Button).performClick()
        Host.idle()
    }

    private fun fill(form: AddAdFragment, id: Int, value: String) =
        form.requireView().findViewById<EditText>(id).setText(value)

    @Test
    fun signedOutTheAddAdScreenAsksToSignIn() {
        val main = drawer(R.id.nav_add_ad)
        // Signed out, the add-ad screen shows the login prompt in warn_text, and its retry button
        // starts the FirebaseUI email sign-in activity.
        assertEquals(app.getString(R.string.please_login), text(main, R.id.warn_text))
        main.findViewById<Button>(R.id.retry).performClick()
        assertEquals("com.firebase.ui.auth.EmailSignInActivity", shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun anAdIsPostedWithItsImagesAndTheLocationFromGetLocation() {
        val uid = signIn()
        // Four existing ads keep the user under the five-ad limit that
        // withFiveAdsAFreeUserIsSentToPro reaches.
        for (i in 1..4) ad("old$i", uid = uid)
        // No location is saved in this test, yet the posted ad must still carry EG and Cairo.
        gallery()
        val main = drawer(R.id.nav_add_ad)
        val form = addAdScreen(main)
        pickAll(form)
        fill(form, R.id.ad_title, "Racing pair")
        fill(form, R.id.ad_description, "Two birds")
        fill(form, R.id.ad_price, "900")
        // The number is typed without a country code; the stored phoneNumber gains the
        // calling-code prefix.
        fill(form, R.id.ad_phone_no, "1001234567")
        // The form's spinner has no "All" entry, so position 1 here is type 2.
        form.requireView().findViewById<Spinner>(R.id.ad_types).setSelection(1)
        form.requireView().findViewById<CheckBox>(R.id.enable_whatsapp).isChecked = true
        // The dialog showing before the click, kept so that a newly opened one can be told apart
        // from it.
        val before = ShadowDialog.getLatestDialog()
        form.requireView().findViewById<View>(R.id.share_ad).performClick()
        // the loading dialog stays until the ad is written
        val looper = shadowOf(Looper.getMainLooper())
        // Runs the main looper one task at a time. After every task, any dialog opened since the
        // click must still be showing unless the success toast has appeared, so the loading dialog
        // is not dismissed before the ad is written.
        while (!looper.isIdle) {
            looper.runOneTask()
            val loading = ShadowDialog.getLatestDialog()
            if (loading !== before) assertTrue(loading.isShowing || ShadowToast.getTextOfLatestToast() == app.getString(R.string.sharing_ad_success))
        }
        // single() also asserts that exactly one ad with this title was created.
        val posted = db.collection("store").whereEqualTo("title", "Racing pair").get().also { Host.idle() }.result!!.documents.single()
        assertEquals(uid, posted["userUid"])
        assertEquals("EG", posted["country"])
        assertEquals("Cairo", posted["city"])
        assertEquals("Two birds", posted["description"])
        assertEquals(900L, posted["price"])
        assertEquals(2L, posted["adType"])
        assertEquals("+201001234567", posted["phoneNumber"])
        assertEquals(true, posted["whatsApp"])
        val images = posted["images"] as List<String>
        assertEquals(2, images.size)
        assertTrue(images.all { storage.getReferenceFromUrl(it).downloadUrl.also { Host.idle() }.isSuccessful })
    }

    @Test
    fun emptyFieldsAreRefusedOneByOne() {
        signIn(); located()
        val main = drawer(R.id.nav_add_ad)
        val form = addAdScreen(main)
        val share = form.requireView().findViewById<View>(R.id.share_ad)
        val fields = listOf(R.id.ad_title to "Pair", R.id.ad_description to "Two", R.id.ad_price to "5")
        // Each press of share flags only the first empty field; filling that field moves the error
        // to the next, in the order title, description, price.
        for ((id, value) in fields) {
            share.performClick()
            assertEquals(app.getString(R.string.please_enter_value), form.requireView().findViewById<EditText>(id).error)
            fill(form, id, value)
        }
        // With those three filled, an empty phone number is reported as invalid rather than as
        // empty.
        share.performClick()
        assertEquals(app.getString(R.string.invalid_phone_no), form.requireView().findViewById<EditText>(R.id.ad_phone_no).error)
        fill(form, R.id.ad_phone_no, "1001234567")
        // The last check: with no image picked, a toast asks for at least one.
        share.performClick()
        assertEquals(app.getString(R.string.please_add_image_at_least), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withFiveAdsAFreeUserIsSentToPro() {
        val uid = signIn(); located()
        // Five existing ads reach the free limit, so share shows the ads_limit dialog instead of
        // posting.
        for (i in 1..5) ad("old$i", uid = uid)
        gallery()
        val main = drawer(R.id.nav_add_ad)
        val form = addAdScreen(main)
        pickAll(form)
        fill(form, R.id.ad_title, "Sixth"); fill(form, R.id.ad_description, "x"); fill(form, R.id.ad_price, "1")
        fill(form, R.id.ad_phone_no, "1001234567")
        form.requireView().findViewById<View>(R.id.share_ad).performClick()
        Host.idle()
        val dialog = latestDialog()
        assertEquals(app.getString(R.string.ads_limit), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The positive button goes to the pro destination, and the store still holds only the five
        // old ads.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals(R.id.nav_pro, Navigation.findNavController(main, R.id.nav_host).currentDestination!!.id)
        assertEquals(5, db.collection("store").whereEqualTo("userUid", uid).get().also { Host.idle() }.result!!.size())
        // back on the form, the types are listed once
        main.onBackPressed(); Host.idle()
        val types = addAdScreen(main).requireView().findViewById<Spinner>(R.id.ad_types)
        assertEquals(listOf("Pigeons", "Food and medicine", "Lofts and tools"), (0 until types.count).map { types.getItemAtPosition(it) })
    }

    @Test
    fun aBlockedPosterSeesTheDateAndIsSentToFeedback() {
        val uid = signIn(); located()
        val until = Calendar.getInstance().apply { set(2030, Calendar.MARCH, 4) }
        // isAdBlocked holds the end of the block as a Timestamp; the screen appends it to
        // add_ad_blocked as day, month and year with no leading zeros.
        db.document("users/$uid").set(hashMapOf("isAdBlocked" to Timestamp(until.time))); Host.idle()
        val main = drawer(R.id.nav_add_ad)
        assertEquals(app.getString(R.string.add_ad_blocked) + "4/3/2030", text(main, R.id.warn_text))
        // Here the retry button leads to the feedback chat instead of retrying.
        main.findViewById<Button>(R.id.retry).performClick()
        Host.idle()
        assertEquals(R.id.nav_my_feedbacks, Navigation.findNavController(main, R.id.nav_host).currentDestination!!.id)
    }

    @Test
    fun withNoFavouritesTheListSaysSoAlsoWhenOpenedFromTheStore() {
        located()
        val main = drawer(R.id.nav_store)
        // Moving from the store to favourites with none saved must still show no_ads.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_favorite, 0)
        Host.idle()
        assertTrue(Host.visibleTexts(main.window.decorView).contains(app.getString(R.string.no_ads)))
    }

    @Test
    fun leavingTheFeedbackChatBeforeItsMessagesArriveIsSafe() {
        // The chat's collection is keyed by the device's own ANDROID_ID, read at run time.
        db.document("support/feedbacks/${Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)}/1600000000000")
            .set(hashMapOf("message" to "Hello", "timestamp" to Timestamp(Date(1_600_000_000_000)), "admin" to true))
        // Goes to the chat and on to settings before the seeded message is read.
        leaveBeforeTheAnswers(Host.start() as MainActivity, R.id.nav_my_feedbacks, R.id.nav_settings)
    }

    @Test
    fun leavingTheFavouritesBeforeTheirAdsAnswerShowsTheNextScreen() {
        ad("c1")
        prefs.edit().putStringSet("favourite", setOf("c1")).commit()
        // MainActivity starts while c1 still exists; c1 is then deleted, so the favourites read
        // answers with a missing ad.
        val main = Host.start() as MainActivity
        db.document("store/c1").delete(); Host.idle() // the only favourite is gone from the store
        // left before the read of the deleted ad answers
        leaveBeforeTheAnswers(main, R.id.nav_favorite, R.id.nav_dashboard)
    }

    @Test
    fun unfavouritingWhenTheSyncedDocumentHasNoListLeavesItEmpty() {
        located()
        // c1 is favourited in the preferences, so its store row binds with the heart on.
        ad("c1")
        prefs.edit().putStringSet("favourite", setOf("c1")).commit()
        val main = drawer(R.id.nav_store)
        // the rows were bound from the saved set; then the user signs in with sync on
        val uid = signIn()
        prefs.edit().putBoolean("sync_state", true).commit()
        // The click unfavourites c1 while no synced document exists yet; the document must end up
        // with a list field that is empty, not missing.
        list(main).getChildAt(0).findViewById<MaterialFavoriteButton>(R.id.list_item_action).performClick()
        Host.idle()
        assertEquals(emptyList<String>(), doc("users/$uid/favourite/ads")["list"])
        // the ad's page, when the list went away after the page read it
        db.document("users/$uid/favourite/ads").set(hashMapOf("list" to listOf("c1"))); Host.idle()
        val screen = adScreen("c1")
        // The list field is removed after the page has read it, so unfavouriting from the page
        // meets a document without a list and must still write an empty one.
        db.document("users/$uid/favourite/ads").set(hashMapOf<String, Any>()); Host.idle()
        screen.findViewById<MaterialFavoriteButton>(R.id.s_favourite).performClick()
        Host.idle()
        assertEquals(emptyList<String>(), doc("users/$uid/favourite/ads")["list"])
    }
}

/** The device's gallery for the picker: MediaStore rows (_id, _data) and their files. */
private class Gallery : ContentProvider() {
    /**
     * Returning true lets the provider register.
     */
    override fun onCreate() = true
    /**
     * Ignores projection, selection and order, and returns every file as a row whose _id is its
     * 1-based index and whose _data is its path.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf("_id", "_data")).apply { files.forEachIndexed { i, f -> addRow(arrayOf<Any>(i + 1L, f.path)) } }
    /**
     * Maps the URI's last segment, a 1-based _id from query(), back to files; a non-numeric or
     * out-of-range segment throws.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[uri.lastPathSegment!!.toInt() - 1], ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "image/png"
    /**
     * Writes are not supported: insert returns null, and delete and update change no rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    /**
     * Shared by every instance, because Robolectric creates the provider itself; gallery() fills
     * it before registering.
     */
    companion object { val files = ArrayList<File>() }
}
