/*
 * Drives the app's screens end to end under Robolectric, with Play services reported present. It
 * covers SplashActivity's consent, update and start-up rules, IntroActivity's slides, and
 * MainActivity's drawer, toolbar, search, selection, back handling, start-up cleanup, daily alarm,
 * language change and store filter. Each test starts from Host.prepare and clears Remote Config
 * afterwards, and rows are seeded directly through the DAOs before main() opens the screens.
 * Clicks that post work are followed by Host.idle, and those that hand work to AsyncTask are
 * followed by drainBackground, because the assertions read what that work writes.
 */
package com.torsatra.pigeons

import android.app.Activity
import android.app.AlarmManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.AsyncTask
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.franmontiel.localechanger.LocaleChanger
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.consent.DebugGeography
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class])
class MainWindowTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use reads the preferences of the current test's
     * application.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun host() {
        Host.prepare()
    }

    @After
    fun restoreConfig() = FirebaseRemoteConfig.getInstance().clear()

    // ---- SplashActivity -------------------------------------------------------------------

    private fun splash(): ActivityController<SplashActivity> =
        Robolectric.buildActivity(SplashActivity::class.java).setup().also { Host.idle() }

    /**
     * The splash reads the "update" key as JSON holding a comma-separated list of allowed versions
     * and the link the update dialog opens.
     */
    private fun update(allowed: String) = FirebaseRemoteConfig.getInstance().setValue("update",
        """{"allowed_version":"$allowed","url_update":"https://play.example/pigeons"}""")

    /**
     * Reading removes the intent, so a second call returns the next started intent or null.
     */
    private fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun splashTurnsFirestorePersistenceOff() {
        // Settings built with defaults have persistence on, so the assertion can pass only if the
        // splash turned it off.
        FirebaseFirestore.getInstance().firestoreSettings = FirebaseFirestoreSettings.Builder().build()
        splash()
        assertFalse(FirebaseFirestore.getInstance().firestoreSettings.isPersistenceEnabled)
    }

    @Test
    fun insideTheEeaTheConsentFormIsAskedBeforeMovingOn() {
        // The EEA debug geography makes the consent library treat the device as being inside the
        // EEA.
        ConsentInformation.getInstance(app).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA)
        val splash = splash().get()
        // Nothing has started yet, because the splash waits on the consent dialog.
        assertNull(started(splash))
        // As the next assertion shows, the negative button records NON_PERSONALIZED consent and
        // lets the splash go on to the intro.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.idle()
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)
        assertEquals(IntroActivity::class.java.name, started(splash)!!.component!!.className)
    }

    @Test
    fun updateVersionRule() {
        // The app is version 40: listed and newest -> no dialog; listed, newer exists -> optional;
        // not listed, newer exists -> required; not listed, all older -> no dialog.
        val cases = mapOf("38,39,40" to null, "39,40,41" to true, "41,42" to false, "38,39" to null)
        for ((allowed, cancelable) in cases) {
            update(allowed)
            // Forgets the previous case's dialog, so getLatestDialog returns null when this case
            // shows none.
            ShadowDialog.reset()
            val splash = splash().get()
            val dialog = ShadowDialog.getLatestDialog()
            if (cancelable == null) {
                // The allowed string is the assertion message, so a failure names its case.
                assertNull(allowed, dialog)
                assertTrue(allowed, started(splash) != null)
            } else {
                assertEquals(allowed, cancelable, shadowOf(dialog).isCancelable)
                assertNull(allowed, started(splash))
            }
        }
    }

    @Test
    fun requiredUpdateBlocksAndOffersTheUpdateLink() {
        update("41,42")
        val controller = splash()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // takeIf turns a button that is not visible into null, so the check passes whether the
        // negative button is missing or only hidden.
        assertNull(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).takeIf { it.visibility == View.VISIBLE })
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        val browser = started(controller.get())!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://play.example/pigeons", browser.dataString)
        // Back from the browser: the dialog is up again and the app goes no further.
        controller.pause().resume()
        Host.idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(started(controller.get()))
    }

    @Test
    fun skippingAnOptionalUpdateOnAFirstRunOpensTheIntroOnce() {
        update("39,40,41")
        val splash = splash().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.idle()
        // The first call removes the intro intent and the second returns null, which proves the
        // intro was started only once.
        assertEquals(IntroActivity::class.java.name, started(splash)!!.component!!.className)
        assertNull(started(splash))
        assertTrue(splash.isFinishing)
    }

    // ---- IntroActivity --------------------------------------------------------------------

    @Test
    fun introShowsFourSlidesAndDoneOpensTheMainWindow() {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        Host.idle()
        // Among all Buttons under the decor view, the one labelled NEXT is clicked three times,
        // moving from the first of four slides to the last, where its label becomes DONE.
        val next = buttons(intro).first { it.text == "NEXT" }
        repeat(3) { next.performClick(); Host.idle() }
        assertEquals("DONE", next.text)
        next.performClick()
        Host.idle()
        // The default is true, so reading false means the intro itself wrote the flag.
        assertFalse(prefs.getBoolean("intro", true))
        assertEquals(MainActivity::class.java.name, started(intro)!!.component!!.className)
        assertTrue(intro.isFinishing)
    }

    @Test
    fun skippingTheIntroAlsoMarksItSeenAndOpensTheMainWindow() {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        // Called directly with null as the current fragment, as the skip button's handler would
        // receive.
        intro.onSkipPressed(null)
        assertFalse(prefs.getBoolean("intro", true))
        assertEquals(MainActivity::class.java.name, started(intro)!!.component!!.className)
    }

    // ---- MainActivity ---------------------------------------------------------------------

    private fun main(): MainActivity {
        // With the intro marked as seen, Host.start follows the splash straight to MainActivity,
        // which the cast requires.
        prefs.edit().putBoolean("intro", false).commit()
        return Host.start() as MainActivity
    }

    private fun MainActivity.drawerMenu() = findViewById<NavigationView>(R.id.nav_view).menu

    private fun MainActivity.go(destination: Int) {
        // Calls the activity's drawer listener with the menu item, as a tap on it would.
        onNavigationItemSelected(drawerMenu().findItem(destination))
        Host.idle()
    }

    /**
     * Tests expect this to equal the id of the drawer item just chosen.
     */
    private fun MainActivity.at() = Navigation.findNavController(this, R.id.nav_host).currentDestination?.id

    private fun MainActivity.toolbar() = findViewById<MaterialToolbar>(R.id.mainToolbar)

    /**
     * Collects item ids as a set, so order and titles do not affect the comparison.
     */
    private fun MainActivity.toolbarItems() = toolbar().menu.let { m -> (0 until m.size()).map { m.getItem(it).itemId }.toSet() }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for any work the confirmation handed to AsyncTask, so the database is read only
        // after the delete has finished.
        drainBackground()
    }

    /** The rows of the list on screen (ad slots included). */
    private fun MainActivity.rows(): List<View> {
        // The current screen is the nav host's first child fragment, and its RecyclerView holds
        // the rows.
        val list = supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager
            .fragments[0].requireView().findViewById<RecyclerView>(R.id.list)
        // Only attached children are returned, which are the rows currently laid out.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Lets animations end: the drawer settles only when drawn. */
    private fun settle(activity: Activity) {
        // Advances the main looper's clock by one second, so posted animation steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Drawing into a 1×1 bitmap forces a draw pass over the whole window, which is what lets
        // the drawer finish moving.
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        Host.idle()
    }

    /** Waits for the work the app handed to AsyncTask.execute (a serial executor) so far. */
    private fun drainBackground() {
        val done = CountDownLatch(1)
        // A marker task queued behind the earlier ones: AsyncTask.execute uses a serial executor,
        // so when the marker runs everything queued before it has finished.
        AsyncTask.execute { done.countDown() }
        // Fails the test after ten seconds instead of hanging if the queue never empties.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // Then runs main-thread work that those tasks posted.
        Host.idle()
    }

    @Test
    fun drawerOpensEachDestinationAndChecksItsItem() {
        val main = main()
        val menu = main.drawerMenu()
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // Rate and share start other apps instead of navigating, so
            // rateAndShareSendTheirIntents checks them separately.
            if (item.itemId == R.id.nav_rate || item.itemId == R.id.nav_share) continue
            // Opens the drawer without animation, so every item is picked from an open drawer.
            main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
            main.go(item.itemId)
            settle(main)
            assertFalse(main.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START))
            // The item title is the assertion message, naming the destination that failed.
            assertEquals(item.title.toString(), item.itemId, main.at())
            assertEquals(item.title.toString(), item.itemId, main.findViewById<NavigationView>(R.id.nav_view).checkedItem!!.itemId)
        }
    }

    @Test
    fun rateAndShareSendTheirIntents() {
        val main = main()
        main.go(R.id.nav_rate)
        val rate = started(main)!!
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("http://play.google.com/store/apps/details?id=com.torsatra.pigeons", rate.dataString)
        main.go(R.id.nav_share)
        val chooser = started(main)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual share intent in EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.torsatra.pigeons", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun toolbarMenuFollowsTheScreen() {
        val main = main()
        // The screen shown first has no toolbar items.
        assertEquals(emptySet<Int>(), main.toolbarItems())
        for (list in listOf(R.id.nav_pairs, R.id.nav_pigeons, R.id.nav_tasks)) {
            main.go(list)
            assertEquals(setOf(R.id.action_search, R.id.action_settings), main.toolbarItems())
        }
        main.go(R.id.nav_videos)
        assertEquals(setOf(R.id.action_videos_lang, R.id.action_feedbacks), main.toolbarItems())
        main.go(R.id.nav_store)
        assertEquals(setOf(R.id.action_store_filter, R.id.action_feedbacks), main.toolbarItems())
    }

    private fun db() = MyLoftDatabase.getInstance(app)

    private fun pair(id: Int, father: String) = Pair(id, null, false, false, false, 0, null, id, "racing",
        father, "F$id", "home", 1000L, null, null, "", 0, 0)

    private fun pigeon(id: Int, color: String) = Pigeon(id, "EG-$id", 2020, null, "racer", color, null, null, "home", 0, 0, "", 0, 0)

    @Test
    fun searchFiltersTheListOnScreen() {
        db().pairDao().insertPair(pair(1, "blue bar"))
        db().pairDao().insertPair(pair(2, "checker"))
        db().pigeonDao().insertPigeon(pigeon(11, "red"))
        db().pigeonDao().insertPigeon(pigeon(12, "white"))
        db().taskDao().insert(Task(31, false, null, 0, 5000L, "feed", "", 0, 0))
        db().taskDao().insert(Task(32, false, null, 0, 5000L, "clean loft", "", 0, 0))
        val main = main()
        main.go(R.id.nav_pairs)
        // "BLUE" matches the father "blue bar", so the filter ignores case; passing false means
        // the query is only typed, not submitted.
        main.searchView.setQuery("BLUE", false)
        // mapNotNull drops any null entries the adapter's list holds before the ids are compared.
        assertEquals(listOf(1), main.pairsFrag.adapter.pairs.mapNotNull { it?.id })
        main.go(R.id.nav_pigeons)
        main.searchView.setQuery("whi", false)
        assertEquals(listOf(12), main.pigeonsFrag.adapter.pigeons.map { it.id })
        main.go(R.id.nav_tasks)
        // "loft" sits at the end of "clean loft", so the filter matches text anywhere in the
        // title, not just its start.
        main.searchView.setQuery("loft", false)
        assertEquals(listOf(32), main.tasksFrag.adapter.tasks.mapNotNull { it?.id })
    }

    @Test
    fun selectionModeHasItsToolbarAndDeletesTheSelectedPairs() {
        db().pairDao().insertPair(pair(1, "blue bar"))
        val main = main()
        main.go(R.id.nav_pairs)
        // A long press puts the list into selection mode, which replaces the toolbar items with
        // the delete action alone.
        main.rows().last().performLongClick()
        Host.idle()
        assertTrue(main.pairsFrag.isSelectionMode)
        assertEquals(setOf(R.id.action_selected_delete), main.toolbarItems())
        main.rows().last().performClick()
        // performIdentifierAction runs the toolbar item's handler as a tap would, and the handler
        // opens a confirmation dialog.
        main.toolbar().menu.performIdentifierAction(R.id.action_selected_delete, 0)
        Host.idle()
        confirm()
        assertTrue(db().pairDao().getRecentPairs().isEmpty())
        assertFalse(main.pairsFrag.isSelectionMode)
        // Leaving selection mode restores the list's usual search and settings items.
        assertEquals(setOf(R.id.action_search, R.id.action_settings), main.toolbarItems())
    }

    @Test
    fun deletingSelectedTasksWithoutSyncRemovesThem() {
        db().taskDao().insert(Task(31, false, null, 0, 5000L, "feed", "", 0, 0))
        val main = main()
        main.go(R.id.nav_tasks)
        main.rows().last().performLongClick()
        Host.idle()
        main.rows().last().performClick()
        main.toolbar().menu.performIdentifierAction(R.id.action_selected_delete, 0)
        Host.idle()
        confirm()
        assertNull(db().taskDao().getTaskById("31"))
    }

    @Test
    fun toolbarArrowLeavesPigeonSelectionInsteadOfOpeningTheDrawer() {
        db().pigeonDao().insertPigeon(pigeon(11, "red"))
        val main = main()
        main.go(R.id.nav_pigeons)
        main.rows().last().performLongClick()
        Host.idle()
        assertTrue(main.pigeonsFrag.isSelectionMode)
        val toolbar = main.toolbar()
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
            .first { it is android.widget.ImageButton }.performClick()
        settle(main)
        assertFalse(main.pigeonsFrag.isSelectionMode)
        assertFalse(main.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun backLeavesSelectionThenCollapsesTheSheetThenClosesTheDrawer() {
        db().pairDao().insertPair(pair(1, "blue bar"))
        val main = main()
        main.go(R.id.nav_pairs)
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Builds three layers: the click leaves the sheet expanded, the long press enters
        // selection mode, and then the drawer opens. Each back press must undo exactly one layer,
        // in that order.
        main.rows().last().performClick()
        main.rows().last().performLongClick()
        drawer.openDrawer(GravityCompat.START, false)
        settle(main)
        main.onBackPressed()
        settle(main)
        assertFalse(main.pairsFrag.isSelectionMode)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, main.pairsFrag.sheetBehavior.state)
        main.onBackPressed()
        settle(main)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, main.pairsFrag.sheetBehavior.state)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        main.onBackPressed()
        settle(main)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // The screen stays on pairs through all three back presses.
        assertEquals(R.id.nav_pairs, main.at())
    }

    @Test
    fun imagesOfMissingPairsAndPigeonsAreRemovedAtStart() {
        db().pairDao().insertPair(pair(1, "blue bar"))
        db().pigeonDao().insertPigeon(pigeon(11, "red"))
        // Files are named IMG_<id>_.jpg in Pairs and Pigeons. Pair 2 and pigeon 1 have no rows, so
        // only their images should go.
        fun image(dir: String, id: Int) = File(app.filesDir, "$dir/IMG_${id}_.jpg").also { it.parentFile!!.mkdirs(); it.writeText("jpg") }
        image("Pairs", 1); image("Pairs", 2); image("Pigeons", 11); image("Pigeons", 1)
        main()
        // Waits for the work started with the activity before the directories are listed.
        drainBackground()
        assertEquals(listOf("IMG_1_.jpg"), File(app.filesDir, "Pairs").list()!!.toList())
        assertEquals(listOf("IMG_11_.jpg"), File(app.filesDir, "Pigeons").list()!!.toList())
    }

    @Test
    fun dailyAlarmIsSetOnceAtTheChosenTime() {
        // Keeps only alarms whose PendingIntent targets DailyWorker, after waiting for background
        // start-up work.
        fun daily(activity: Activity): List<ShadowAlarmManager.ScheduledAlarm> {
            drainBackground()
            return shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms.filter {
                shadowOf(it.operation).savedIntent.component?.className == DailyWorker::class.java.name }
        }
        val alarm = daily(main()).single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        // Expects 14:00 in the default time zone, with the trigger still in the future.
        assertEquals(14, at[Calendar.HOUR_OF_DAY])
        assertEquals(0, at[Calendar.MINUTE])
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
        // A later start finds the alarm and sets none.
        assertTrue(daily(Robolectric.buildActivity(MainActivity::class.java).setup().get()).isEmpty())
    }

    @Test
    fun toolbarItemsOpenTheirScreensAndDialogs() {
        val main = main()
        main.go(R.id.nav_pairs)
        main.toolbar().menu.performIdentifierAction(R.id.action_settings, 0)
        Host.idle()
        assertEquals(R.id.nav_settings, main.at())
        main.go(R.id.nav_videos)
        main.toolbar().menu.performIdentifierAction(R.id.action_videos_lang, 0)
        Host.idle()
        val languages = ShadowDialog.getLatestDialog() as AlertDialog
        // In the languages dialog, item 1 is the one that stores "ar".
        shadowOf(languages.listView).performItemClick(1)
        Host.idle()
        assertEquals("ar", prefs.getString("videos_lang", null))
        main.toolbar().menu.performIdentifierAction(R.id.action_feedbacks, 0)
        Host.idle()
        assertEquals(R.id.nav_my_feedbacks, main.at())
    }

    @Test
    fun choosingArabicInSettingsShowsTheMainWindowInArabicAndEnglishBringsItBack() {
        val before = Locale.getDefault()
        // Picks a language on the settings screen and returns the newly resumed MainActivity. It
        // must be a new object, because changing the language recreates the activity.
        fun choose(main: MainActivity, language: Int): MainActivity {
            main.findViewById<View>(R.id.change_languages).performClick()
            Host.idle()
            shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(language)
            Host.idle() // SettingsFragment recreates the activity
            return ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .filterIsInstance<MainActivity>().single().also { assertTrue(it !== main) }
        }
        try {
            val main = main().apply { go(R.id.nav_settings) }
            // Item 0 of the settings language list is Arabic and item 1 is English; each check
            // reads the toolbar title and a drawer item's title in the recreated activity.
            val arabic = choose(main, 0)
            assertEquals("الحمام", arabic.toolbar().title.toString())
            assertEquals("متابعة الأزواج", arabic.drawerMenu().findItem(R.id.nav_pairs).title.toString())
            val english = choose(arabic, 1)
            assertEquals("Pigeons", english.toolbar().title.toString())
            assertEquals("Pairs follow-up", english.drawerMenu().findItem(R.id.nav_pairs).title.toString())
        } finally {
            // Restores the app and JVM default locales even on failure, so later tests run in
            // English.
            LocaleChanger.setLocale(Locale("en"))
            Locale.setDefault(before)
        }
    }

    @Test
    fun storeFilterKeepsTheChosenTypeSelected() {
        val main = main()
        main.go(R.id.nav_store)
        fun openFilter(): AlertDialog {
            main.toolbar().menu.performIdentifierAction(R.id.action_store_filter, 0)
            Host.idle()
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        var dialog = openFilter()
        val spinner = dialog.findViewById<Spinner>(R.id.filter_type_dropdown)!!
        // In the type spinner, position 1 is labelled "Pigeons".
        assertEquals("Pigeons", spinner.adapter.getItem(1))
        spinner.setSelection(1)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        // Choosing position 1 and pressing the positive button stores 1 as the fragment's filter.
        assertEquals(1, main.storeFrag.adFilter)
        dialog = openFilter()
        // Reopening the dialog must show the type chosen before.
        assertEquals("Pigeons", dialog.findViewById<Spinner>(R.id.filter_type_dropdown)!!.selectedItem)
    }
}

private fun buttons(activity: Activity): List<Button> {
    // Collects every Button under the decor view depth-first; the intro test then picks NEXT by
    // its text.
    fun walk(v: View): List<Button> = when (v) {
        is Button -> listOf(v)
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
        else -> emptyList()
    }
    return walk(activity.window.decorView)
}

/** The launcher on a device without Play services (no PlayServicesPresent shadow). */
@RunWith(RobolectricTestRunner::class)
class SplashWithoutPlayServicesTest {
    @Before
    fun host() = Host.prepare()

    @Test
    fun withoutPlayServicesTheSplashGoesNoFurther() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Host.idle()
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @After
    fun playServicesBack() {
        // Resets the shared flag that onceThePlayServicesAreInstalledTheSplashGoesOn sets to
        // false, so later tests see Play services again.
        PlayServicesPresent.present = true
    }

    @Test
    @Config(shadows = [PlayServicesPresent::class])
    fun onceThePlayServicesAreInstalledTheSplashGoesOn() {
        // Set after prepare but before the splash is built, so the splash's first check gets
        // SERVICE_MISSING.
        PlayServicesPresent.present = false
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        Host.idle()
        assertNull(shadowOf(splash.get()).nextStartedActivity)
        // the user installs them and comes back to the app
        PlayServicesPresent.present = true
        // The resume runs the check again, and now that it succeeds the splash restarts itself
        // instead of moving on directly.
        splash.pause().resume()
        val again = shadowOf(splash.get()).nextStartedActivity!!
        assertEquals(SplashActivity::class.java.name, again.component!!.className)
        // The splash built from the restart intent is on a first run with the intro unseen, so it
        // goes on to IntroActivity.
        val next = Robolectric.buildActivity(SplashActivity::class.java, again).setup().get()
        Host.idle()
        assertEquals(IntroActivity::class.java.name, shadowOf(next).nextStartedActivity?.component?.className)
    }
}
