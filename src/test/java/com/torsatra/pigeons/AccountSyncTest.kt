/*
 * Robolectric tests that drive MainActivity the way a user does: drawer items, settings clicks and
 * dialogs. They then check the results in shared preferences, the Room database, FirebaseAuth,
 * Firestore and Storage. Each test starts after Host.prepare() and clear() on Firestore and
 * Storage, and the default locale and night mode are restored afterwards. Sync tests call
 * SyncWorker.doWork() through runSync. Their assertions pin down the row states: 0 new, 1 marked
 * for upload, 2 synced, 3 deleted and waiting to be removed. Most steps end in Host.idle() so
 * posted work and Firebase tasks finish before any assertion.
 */
package com.torsatra.pigeons

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.preference.PreferenceManager
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import com.firebase.ui.auth.EmailSignInActivity
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.consent.DebugGeography
import com.google.android.material.navigation.NavigationView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.storage.FirebaseStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/** Issue 9: account, cloud sync, settings, pro and about. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class])
class AccountSyncTest {
    /**
     * Getters rather than stored values, so each use reads the application and singletons of the
     * running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val db get() = MyLoftDatabase.getInstance(app)
    private val firestore get() = FirebaseFirestore.getInstance()
    /**
     * Captured when the test instance is built, before the test can change it, so restore() can
     * put it back.
     */
    private val locale = Locale.getDefault()

    @Before
    fun host() {
        Host.prepare()
        // Emptied before every test, so documents left by an earlier test can neither satisfy nor
        // break a later assertion.
        firestore.clear()
        FirebaseStorage.getInstance().clear()
    }

    @After
    fun restore() {
        // Both are process-wide and can be changed through the app, so they are reset after every
        // test.
        Locale.setDefault(locale)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    // ---- account ----

    @Test
    fun signingInFromTheNavHeaderShowsTheEmailThere() {
        val main = main()
        header(main).performClick()
        // The header click only records a started intent. The sign-in screen is built from that
        // same intent, so it gets its extras.
        val form = Robolectric.buildActivity(EmailSignInActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val fields = views(form.window.decorView, EditText::class.java)
        // views() returns EditTexts in layout order. The test fills the first and the third and
        // leaves the second alone.
        fields[0].setText(EMAIL)
        fields[2].setText(PASSWORD)
        views(form.window.decorView, Button::class.java).single().performClick()
        Host.idle()
        // The form must close itself after signing in, and the header must then show the signed-in
        // address.
        assertTrue(form.isFinishing)
        assertEquals(EMAIL, header(main).findViewById<TextView>(R.id.nav_header_textView).text.toString())
    }

    @Test
    fun signingOutClearsSyncedPairsTurnsSyncOffAndOffersTheLogin() {
        signIn()
        // commit() writes synchronously, so the screen opened next already sees sync turned on.
        prefs.edit().putBoolean("sync_state", true).commit()
        // Pair 21 is synced (state 2) and owns an image file. Pair 22 is still marked for upload
        // (state 1) and has none.
        val image = imageFile("Pairs", 21)
        db.pairDao().insertPair(pair(21, image.path, state = 2))
        db.pairDao().insertPair(pair(22, null, state = 1))
        val main = main()
        val settings = open(main, R.id.nav_settings)
        click(settings, R.id.sign_out)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(prefs.getBoolean("sync_state", true))
        // Only the synced pair and its image file are removed. The pair still waiting for upload
        // survives sign-out.
        assertEquals(listOf(22), db.pairDao().getRecentPairs().map { it.id })
        assertFalse(image.exists())
        // With no user, the header text falls back to R.string.email.
        assertEquals(app.getString(R.string.email), header(main).findViewById<TextView>(R.id.nav_header_textView).text.toString())
        click(settings, R.id.login)
        assertEquals(EmailSignInActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun changingTheEmailUpdatesTheAccountAndTheProfile() {
        signIn()
        val settings = open(main(), R.id.nav_settings)
        click(settings, R.id.email_root)
        val dialog = latestDialog()
        views(dialog.window!!.decorView, EditText::class.java).single().setText("new@example.com")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        // The new address is checked in both places: on the FirebaseAuth user and in the settings
        // text that shows it.
        assertEquals("new@example.com", FirebaseAuth.getInstance().currentUser!!.email)
        assertEquals("new@example.com", settings.requireView().findViewById<TextView>(R.id.provider_data).text.toString())
    }

    @Test
    fun changingThePasswordNeedsTheCurrentOne() {
        signIn()
        val settings = open(main(), R.id.nav_settings)
        // A wrong current password must be refused with a toast. The same dialog with the right
        // one must then succeed.
        changePassword(settings, "wrong-1", "newsecret")
        assertEquals(app.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast())
        changePassword(settings, PASSWORD, "newsecret")
        assertEquals(app.getString(R.string.updated_success), ShadowToast.getTextOfLatestToast())
        // Signing in again with the new password shows the change reached the account, not just
        // the screen.
        FirebaseAuth.getInstance().signOut()
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, "newsecret").isSuccessful)
    }

    @Test
    fun changingTheUsernameUpdatesTheProfile() {
        signIn()
        val settings = open(main(), R.id.nav_settings)
        click(settings, R.id.username_root)
        val dialog = latestDialog()
        views(dialog.window!!.decorView, EditText::class.java).single().setText("Loft Keeper")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals("Loft Keeper", FirebaseAuth.getInstance().currentUser!!.displayName)
        assertEquals("Loft Keeper", settings.requireView().findViewById<TextView>(R.id.username).text.toString())
    }

    @Test
    fun deletingTheAccountNeedsThePasswordAndSignsOut() {
        signIn()
        val settings = open(main(), R.id.nav_settings)
        click(settings, R.id.delete_account)
        val dialog = latestDialog()
        views(dialog.window!!.decorView, EditText::class.java).single().setText(PASSWORD)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        // A deleted account can no longer be signed into with its old credentials.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, PASSWORD).isSuccessful)
    }

    // ---- settings ----

    @Test
    fun turningSyncOnMarksEveryLocalRowForUpload() {
        signIn()
        // Pair 21, pigeon 11 and task 31 are new (state 0). Pair 22 is already synced, and task 32
        // waits for deletion.
        db.pairDao().insertPair(pair(21, null, state = 0))
        db.pairDao().insertPair(pair(22, null, state = 2))
        db.pigeonDao().insertPigeon(pigeon(11, null, state = 0))
        db.taskDao().insert(task(31, state = 0))
        db.taskDao().insert(task(32, state = 3))
        click(open(main(), R.id.nav_settings), R.id.sync_switch)
        assertTrue(prefs.getBoolean("sync_state", false))
        // Turning sync on changes state 0 into 1 in all three tables.
        assertEquals(1, db.pairDao().findPairById("21")!!.state)
        assertEquals(1, db.pigeonDao().findPigeonById("11")!!.state)
        assertEquals(1, db.taskDao().getTaskById("31")!!.state)
        // only new rows (state 0) are marked: synced and deleted ones keep their state
        assertEquals(2, db.pairDao().findPairById("22")!!.state)
        assertEquals(3, db.taskDao().getAllTasks().single { it.id == 32 }.state)
    }

    @Test
    fun theThreeAlarmSwitchesAreStored() {
        val settings = open(main(), R.id.nav_settings)
        // Two switches are clicked through their root rows and one directly. The reads default to
        // true, so a key that was never written fails the assertions.
        click(settings, R.id.activated_switch_root)
        click(settings, R.id.hatched_switch)
        click(settings, R.id.wearing_ring_switch_root)
        assertFalse(prefs.getBoolean("active_alarm_state", true))
        assertFalse(prefs.getBoolean("hatched_alarm_state", true))
        assertFalse(prefs.getBoolean("wearing_ring_alarm_state", true))
    }

    @Test
    fun nightModeIsAppliedAtOnceAndKeptAcrossRestarts() {
        val main = main()
        forgetEarlierActivities(main)
        click(open(main, R.id.nav_settings), R.id.night_mode_root)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Night mode is reset only in memory, then the application's onCreate runs again as on a
        // cold start. It must read the stored choice and set YES once more.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        (app as MyApplication).onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun changingTheAlarmTimeMovesTheDailyAlarm() {
        val main = main()
        val alarms = shadowOf(main.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // MainActivity schedules the daily alarm on start. Waiting for it means single() below
        // finds exactly that one alarm.
        waitFor { alarms.scheduledAlarms.isNotEmpty() }
        val settings = open(main, R.id.nav_settings)
        click(settings, R.id.alarm_root)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // updateTime puts 7:30 into the picker, and the positive button commits it.
        picker.updateTime(7, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        // The defaults 14 and 0 differ from the expected 7 and 30, so a missing write cannot pass.
        assertEquals(7, prefs.getInt("hour", 14))
        assertEquals(30, prefs.getInt("minute", 0))
        // The one scheduled alarm must trigger at 7:30 local time; its date is not checked.
        val time = Calendar.getInstance().apply { timeInMillis = alarms.scheduledAlarms.single().triggerAtTime }
        assertEquals(7, time[Calendar.HOUR_OF_DAY])
        assertEquals(30, time[Calendar.MINUTE])
    }

    @Test
    fun theFourDayCountersStoreTheirValues() {
        val settings = open(main(), R.id.nav_settings)
        // Maps each counter row's id to the preference key its dialog writes.
        val counters = mapOf(
            R.id.activated_days to "notify_activated_after", R.id.hatched_days to "notify_hatched_after",
            R.id.wear_ring_days to "notify_wear_ring_after", R.id.delete_days to "delete_days_for_expired_pairs"
        )
        for ((id, key) in counters) {
            setCounter(settings, id, "9")
            // The key doubles as the failure message, so a failing counter names itself.
            assertEquals(key, 9, prefs.getInt(key, 0))
            // The row label must show the new value, as "(9 " followed by more text.
            assertTrue(settings.requireView().findViewById<TextView>(id).text.contains("(9 "))
        }
    }

    @Test
    fun changingTheLocationKeepsCountryAndCity() {
        // Calls the getLocation callable first to learn its answer in this environment. The screen
        // stores that answer as country and city, and joining them with "$" must give it back.
        val answer = FirebaseFunctions.getInstance().getHttpsCallable("getLocation").call()
        click(open(main(), R.id.nav_settings), R.id.change_location)
        assertEquals(answer.result.data, prefs.getString("country_v2", null) + "$" + prefs.getString("city_v2", null))
        assertEquals(app.getString(R.string.updated_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun resettingTheAdConsentForgetsTheChoice() {
        val consent = ConsentInformation.getInstance(app)
        // With the EEA debug geography, consent applies, which is why the consent row must be
        // visible before it is reset.
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA)
        consent.consentStatus = ConsentStatus.PERSONALIZED
        val settings = open(main(), R.id.nav_settings)
        assertEquals(View.VISIBLE, settings.requireView().findViewById<View>(R.id.consent_root).visibility)
        click(settings, R.id.reset_consent)
        assertEquals(ConsentStatus.UNKNOWN, consent.consentStatus)
    }

    // ---- SyncWorker ----

    @Test
    fun mainActivityQueuesTheSyncForASignedInUser() {
        signIn()
        main()
        // Passes as soon as unique work named sync exists within waitFor's time limit.
        waitFor { WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync").get().isNotEmpty() }
    }

    @Test
    fun dailyWorkQueuesTheSyncWhenSyncIsOn() {
        signIn()
        prefs.edit().putBoolean("sync_state", true).commit()
        // onReceive is called directly with an intent aimed at DailyWorker. Exactly one sync work
        // item must follow.
        DailyWorker().onReceive(app, Intent(app, DailyWorker::class.java))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync").get().size)
    }

    @Test
    fun syncUploadsChangedRowsWithTheirImages() {
        val uid = signIn()
        prefs.edit().putBoolean("sync_state", true).commit()
        // All three rows are marked for upload (state 1), and the pair and pigeon carry image
        // files.
        db.pairDao().insertPair(pair(21, imageFile("Pairs", 21).path, state = 1))
        db.pigeonDao().insertPigeon(pigeon(11, imageFile("Pigeons", 11).path, state = 1))
        db.taskDao().insert(task(31, state = 1))
        assertEquals(ListenableWorker.Result.success(), runSync())
        val pairDoc = doc("users/$uid/pairs/21")
        // The stored image field is a URI whose file must hold the uploaded text "image 21".
        assertEquals("image 21", File(android.net.Uri.parse(pairDoc.getString("image")).path!!).readText())
        assertNotNull(doc("users/$uid/pigeons/11").getString("image"))
        assertTrue(doc("users/$uid/tasks/31").exists())
        // Uploaded rows become synced: state 1 turns into 2.
        assertEquals(2, db.pairDao().findPairById("21")!!.state)
        assertEquals(2, db.pigeonDao().findPigeonById("11")!!.state)
        assertEquals(2, db.taskDao().getTaskById("31")!!.state)
    }

    @Test
    fun syncDeletesRemovedRowsThereAndHere() {
        val uid = signIn()
        prefs.edit().putBoolean("sync_state", true).commit()
        // Pigeon 11's image is put into Storage under the same IMG_11_.jpg name, so the sync has a
        // cloud image to delete.
        val storage = FirebaseStorage.getInstance().reference.child("users/$uid/pigeons/IMG_11_.jpg")
        storage.putFile(android.net.Uri.fromFile(imageFile("Pigeons", 11)))
        // Every row waits for deletion (state 3). Pair 21, pigeon 11 and task 31 also have cloud
        // documents; pair 22 exists only locally.
        db.pairDao().insertPair(pair(21, null, state = 3))
        db.pairDao().insertPair(pair(22, imageFile("Pairs", 22).path, state = 3))
        db.pigeonDao().insertPigeon(pigeon(11, imageFile("Pigeons", 11).path, state = 3))
        db.taskDao().insert(task(31, state = 3))
        firestore.document("users/$uid/pairs/21").set(pair(21, null, state = 2))
        firestore.document("users/$uid/pigeons/11").set(pigeon(11, null, state = 2))
        firestore.document("users/$uid/tasks/31").set(task(31, state = 2))
        runSync()
        assertFalse(doc("users/$uid/pairs/21").exists())
        assertFalse(doc("users/$uid/pigeons/11").exists())
        assertFalse(doc("users/$uid/tasks/31").exists())
        // Once the image is deleted, its download URL task fails.
        assertFalse(storage.downloadUrl.also { Host.idle() }.isSuccessful)
        // Rows in state 3 are removed locally too, whether or not a cloud copy existed.
        assertTrue(db.pairDao().getRecentPairs().isEmpty())
        assertTrue(db.pigeonDao().getAll().isEmpty())
        assertTrue(db.taskDao().getAllTasks().isEmpty())
    }

    @Test
    fun syncRefreshesTheProStateAndRegistersTheTokenOnce() {
        val uid = signIn()
        // 86_400_000 ms is one day, so the expiry lies ahead of now.
        val expiry = Date(System.currentTimeMillis() + 86_400_000L)
        firestore.document("users/$uid").set(mapOf("isPro" to Timestamp(expiry)))
        assertEquals(ListenableWorker.Result.success(), runSync())
        // The Firestore Timestamp must be readable back as epoch milliseconds through the same
        // c.e.a.a_2 call isProUser uses.
        assertEquals(expiry.time, c.e.a.a_2.a(app).getLong("isPro"))
        assertTrue(AppUtils.isProUser(app))
        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token
        // The token document sits under a fixed id in the user's fcm collection and carries token
        // and lastUpdate.
        val fcm = doc("users/$uid/fcm/5e7a1c0d9b2f4a36")
        assertEquals(token, fcm.getString("token"))
        assertTrue(fcm.contains("lastUpdate"))
        assertEquals(token, prefs.getString("last_token", null))
        // the same token is not written again on the next run
        firestore.document("users/$uid/fcm/5e7a1c0d9b2f4a36").delete()
        runSync()
        assertFalse(doc("users/$uid/fcm/5e7a1c0d9b2f4a36").exists())
    }

    // ---- pro, about, header ----

    @Test
    fun proScreenShowsTheBillingErrorWithTryAgain() {
        val main = main()
        open(main, R.id.nav_pro)
        // Idles between checks until a snackbar text appears, since the billing answer comes
        // asynchronously.
        waitFor { Host.idle(); snackbarText(main) != null }
        assertEquals(app.getString(R.string.connection_error), snackbarText(main))
        val action = views(main.window.decorView, Button::class.java).first { it.text == app.getString(R.string.try_again) }
        action.performClick()
        Host.idle()
        // After Try again, the buy button still reads buy and no pro state has been stored.
        assertEquals(app.getString(R.string.buy), main.findViewById<Button>(R.id.buy).text)
        assertFalse(AppUtils.isProUser(app))
    }

    @Test
    fun buyingWhileSignedOutAsksToSignInFirst() {
        val main = main()
        click(open(main, R.id.nav_pro), R.id.buy)
        assertEquals(EmailSignInActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aboutScreenShowsItsTextTheStoredImageAndRetry() {
        val picture = imageFile("About", 1)
        // Gives the about screen a stored About.jpg. The test checks only that some drawable was
        // set, not its content.
        FirebaseStorage.getInstance().reference.child("About.jpg").putFile(android.net.Uri.fromFile(picture))
        val main = main()
        val about = open(main, R.id.nav_about)
        assertEquals(app.getString(R.string.action_about), main.supportActionBar!!.title)
        // A LinkMovementMethod makes the links in the about text clickable.
        assertTrue(about.requireView().findViewById<TextView>(R.id.textView3).movementMethod is LinkMovementMethod)
        waitFor { Host.idle(); about.requireView().findViewById<ImageView>(R.id.imageView).drawable != null }
        click(about, R.id.retry)
        // This screen's retry button leads to the feedbacks destination.
        assertEquals(R.id.nav_my_feedbacks, Navigation.findNavController(main, R.id.nav_host).currentDestination!!.id)
    }

    @Test
    fun navHeaderLooksProOnlyWhileTheStoredExpiryIsAhead() {
        val uid = signIn()
        // The account exists but is signed out. The first MainActivity must show the plain header
        // even though the user document holds a future isPro.
        FirebaseAuth.getInstance().signOut()
        firestore.document("users/$uid").set(mapOf("isPro" to Timestamp(Date(System.currentTimeMillis() + 86_400_000L))))
        val main = main()
        assertEquals(R.drawable.side_nav_bar, background(main))
        // Signing in must switch the header to the pro background, which depends on the isPro in
        // the user document.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, PASSWORD)
        Host.idle()
        assertEquals(R.drawable.pro_side_nav_bar, background(main))
        // The value passed is 1000 ms before now. A newly started MainActivity must then show the
        // plain header again.
        c.e.a.a_2.a(app).b("isPro").apply { a(System.currentTimeMillis() - 1000L); a() }
        assertEquals(R.drawable.side_nav_bar, background(main()))
    }

    // ---- rules ----

    @Test
    fun syncNeedsANetwork() {
        signIn()
        val main = main()
        val settings = open(main, R.id.nav_settings)
        // The network is removed after the screen is open, so the switch click and the worker both
        // see the offline state.
        offline()
        click(settings, R.id.sync_switch)
        assertFalse(prefs.getBoolean("sync_state", false))
        assertEquals(app.getString(R.string.connection_error), snackbarText(main))
        // When offline, the worker returns retry rather than success or failure.
        assertEquals(ListenableWorker.Result.retry(), runSync())
    }

    @Test
    fun syncPullsOnlyNewerCloudVersions() {
        val uid = signIn()
        prefs.edit().putBoolean("sync_state", true).commit()
        // Local versions: pair 21 at 1, pair 22 at 3, pigeon 11 at 1, task 31 at 4. The cloud
        // copies below are at 2, 3, 2 and 3.
        db.pairDao().insertPair(pair(21, null, state = 2, version = 1))
        db.pairDao().insertPair(pair(22, null, state = 2, version = 3))
        db.pigeonDao().insertPigeon(pigeon(11, null, state = 2, version = 1))
        db.taskDao().insert(task(31, state = 2, version = 4))
        firestore.document("users/$uid/pairs/21").set(pair(21, null, state = 2, version = 2).apply { nestNo = 7 })
        firestore.document("users/$uid/pairs/22").set(pair(22, null, state = 2, version = 3).apply { nestNo = 7 })
        FirebaseStorage.getInstance().reference.child("users/$uid/pairs/IMG_23_.jpg")
            .putFile(android.net.Uri.fromFile(imageFile("cloud", 23)))
        firestore.document("users/$uid/pairs/23").set(pair(23, "https://cloud/23", state = 2, version = 1))
        firestore.document("users/$uid/pigeons/11").set(pigeon(11, null, state = 2, version = 2).apply { pigeonColor = "red" })
        firestore.document("users/$uid/tasks/31").set(task(31, state = 2, version = 3).apply { title = "clean" })
        firestore.document("users/$uid/tasks/32").set(task(32, state = 2).apply { active = null })
        runSync()
        // Cloud version 2 beats local 1, so pair 21 takes nestNo 7. Pair 22 has equal versions (3
        // and 3), so its local value 3 stays.
        assertEquals(7, db.pairDao().findPairById("21")!!.nestNo)
        assertEquals(3, db.pairDao().findPairById("22")!!.nestNo)
        // Pair 23 exists only in the cloud. Its image is fetched from Storage into a local file
        // holding "image 23".
        assertEquals("image 23", File(db.pairDao().findPairById("23")!!.image!!).readText())
        assertEquals("red", db.pigeonDao().findPigeonById("11")!!.pigeonColor)
        // Task 31's cloud version 3 is older than its local 4, so the local title feed stays.
        assertEquals("feed", db.taskDao().getTaskById("31")!!.title)
        // Cloud-only task 32 is inserted locally with its null active field kept null.
        assertNull(db.taskDao().getTaskById("32")!!.active)
    }

    @Test
    fun syncKeepsRowsNotYetUploadedAndDropsSyncedOnesGoneFromTheCloud() {
        val uid = signIn()
        prefs.edit().putBoolean("sync_state", true).commit()
        db.pairDao().insertPair(pair(21, null, state = 2))
        db.pigeonDao().insertPigeon(pigeon(11, null, state = 2))
        db.pigeonDao().insertPigeon(pigeon(12, null, state = 0))
        db.taskDao().insert(task(31, state = 0))
        // The cloud is empty. Synced rows (state 2) count as deleted elsewhere and are dropped,
        // while new rows (state 0) stay.
        runSync()
        assertTrue(db.pairDao().getRecentPairs().isEmpty())
        assertEquals(listOf(12), db.pigeonDao().getAll().map { it.id })
        // Sync does not upload new rows: task 31 keeps state 0 and gets no cloud document.
        assertEquals(0, db.taskDao().getTaskById("31")!!.state)
        assertFalse(doc("users/$uid/tasks/31").exists())
    }

    @Test
    fun buyingWhileSignedInWithoutBillingMakesNoOnePro() {
        signIn()
        val main = main()
        click(open(main, R.id.nav_pro), R.id.buy)
        // Without working billing, buying starts no activity and stores no pro state.
        assertNull(shadowOf(main).nextStartedActivity)
        assertFalse(AppUtils.isProUser(app))
    }

    @Test
    fun dayCountersRefuseAnEmptyValue() {
        val settings = open(main(), R.id.nav_settings)
        setCounter(settings, R.id.activated_days, "")
        // contains() is used rather than getInt, because an empty value must leave the key
        // entirely unwritten.
        assertFalse(prefs.contains("notify_activated_after"))
    }

    @Test
    fun leavingTheAboutScreenBeforeItsImageArrivesIsSafe() {
        // The stored image gives the about screen a pending load when the test leaves it.
        FirebaseStorage.getInstance().reference.child("About.jpg").putFile(android.net.Uri.fromFile(imageFile("About", 1)))
        leaveBeforeTheAnswers(main(), R.id.nav_about, R.id.nav_settings)
    }

    // ---- helpers ----

    private fun main(): MainActivity {
        // commit() writes before Host.start, so the started activity sees intro as false. The cast
        // fails if Host.start returns another activity.
        prefs.edit().putBoolean("intro", false).commit()
        return Host.start() as MainActivity
    }

    private fun signIn(): String {
        // Creating the user also signs it in. Host.idle() lets that task finish, and the !! below
        // fails the test if no user results.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(EMAIL, PASSWORD)
        Host.idle()
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /** Opens a screen from the drawer, as the user does, and returns it. */
    private fun open(main: MainActivity, item: Int): Fragment {
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        Host.idle()
        // The NavHostFragment's children list ends with the destination just shown; earlier
        // fragments may still precede it.
        return main.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.fragments.last()
    }

    private fun click(fragment: Fragment, id: Int) {
        // Looks the id up in the fragment's own view, then idles so the click's posted work
        // completes.
        fragment.requireView().findViewById<View>(id).performClick()
        Host.idle()
    }

    /**
     * The drawer header is header view 0 of the NavigationView.
     */
    private fun header(main: MainActivity): View = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)

    /**
     * Compares drawables by the resource id Robolectric's shadow records for the header
     * background.
     */
    private fun background(main: MainActivity): Int =
        shadowOf(header(main).findViewById<LinearLayout>(R.id.nav_header).background).createdFromResId

    /** Activities of earlier tests are not on this device: only this one is told of night mode. */
    @Suppress("UNCHECKED_CAST")
    private fun forgetEarlierActivities(main: MainActivity) {
        // sActivityDelegates is a private static collection of weak references. Making it
        // accessible lets the test remove every delegate except this activity's.
        val field = AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates")
        field.isAccessible = true
        (field.get(null) as MutableCollection<WeakReference<AppCompatDelegate>>).removeAll { it.get() !== main.delegate }
    }

    /**
     * The cast fails if the latest dialog is not an AndroidX AlertDialog, such as the
     * TimePickerDialog.
     */
    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun setCounter(settings: Fragment, id: Int, value: String) {
        click(settings, id)
        val dialog = latestDialog()
        // The counter dialog keeps its value in item_counter_value, and !! fails the test if the
        // field is absent.
        dialog.findViewById<EditText>(R.id.item_counter_value)!!.setText(value)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
    }

    private fun changePassword(settings: Fragment, current: String, new: String) {
        click(settings, R.id.change_password)
        val dialog = latestDialog()
        val fields = views(dialog.window!!.decorView, EditText::class.java)
        // Fields in layout order: the current password, the new password, then the new password
        // again.
        fields[0].setText(current)
        fields[1].setText(new)
        fields[2].setText(new)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
    }

    /**
     * Searches the whole window for Material's snackbar text view and returns null when none is
     * shown.
     */
    private fun snackbarText(main: MainActivity): String? =
        views(main.window.decorView, TextView::class.java)
            .firstOrNull { it.id == com.google.android.material.R.id.snackbar_text }?.text?.toString()

    private fun offline() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With a null active network, AppUtils.isNetworkConnected returns false.
        shadowOf(manager).setActiveNetworkInfo(null)
    }

    /** Runs SyncWorker as WorkManager would. */
    private fun runSync(): ListenableWorker.Result {
        val wm = WorkManagerImpl.getInstance(app)
        // Builds the parameters by hand: a random id, no input data, run attempt 0, and
        // WorkManager's own executors and factory. The progress and foreground updaters throw, so
        // the worker must not use them here. After doWork returns, five rounds of a 20 ms sleep
        // plus idle give about 100 ms for callbacks.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            ProgressUpdater { _, _, _ -> throw UnsupportedOperationException() },
            ForegroundUpdater { _, _, _ -> throw UnsupportedOperationException() }
        )
        val result = SyncWorker(app, params).doWork()
        // the token's answer and its document write are handled on the main thread
        repeat(5) { Thread.sleep(20); Host.idle() }
        return result
    }

    /**
     * Idles before reading result, so the get() task has completed by then.
     */
    private fun doc(path: String) = firestore.document(path).get().also { Host.idle() }.result

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 20 ms for up to 10 000 ms, then fails with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Writes the text "image <id>" rather than JPEG data, so tests can compare files after an
     * upload or download. Parent folders are created first.
     */
    private fun imageFile(folder: String, id: Int): File =
        File(app.filesDir, "$folder/IMG_${id}_.jpg").apply { parentFile!!.mkdirs(); writeText("image $id") }

    private fun <T : View> views(root: View, type: Class<T>): List<T> = when {
        // A matching view is returned alone and its children are not searched. Otherwise children
        // are scanned depth-first in child order, the order the fields[...] indexes rely on.
        type.isInstance(root) -> listOf(type.cast(root)!!)
        root is ViewGroup -> (0 until root.childCount).flatMap { views(root.getChildAt(it), type) }
        else -> emptyList()
    }

    /**
     * Positional constructor: state and version are the last two arguments, and every other field
     * is a fixed test value.
     */
    private fun pair(id: Int, image: String?, state: Int, version: Int = 0) =
        Pair(id, image, false, false, false, 0, null, 3, "racing", "M$id", "F$id", "home", 1000L, null, null, "", state, version)

    /**
     * Same pattern as pair: state and version come last, and the ring id is "EG-" followed by the
     * id.
     */
    private fun pigeon(id: Int, image: String?, state: Int, version: Int = 0) =
        Pigeon(id, "EG-$id", 2020, image, "racer", "blue", null, null, "home", 0, 0, "", state, version)

    /**
     * Same pattern: state and version come last, and every task has the title feed.
     */
    private fun task(id: Int, state: Int, version: Int = 0) = Task(id, true, null, 0, 5000L, "feed", "", state, version)

    private companion object {
        const val EMAIL = "keeper@example.com"
        const val PASSWORD = "secret1"
    }
}
