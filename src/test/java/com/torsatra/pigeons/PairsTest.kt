/*
 * Robolectric tests that drive the pairs screens end to end: the drawer's pairs list and its
 * search, the PairActivity form, the pair's bottom sheet, deletion, the dashboard's statistics,
 * and cloud sync through Firestore and Storage. Each test first seeds Room through the DAOs and
 * then starts MainActivity through Host. It advances the main looper with Host.idle, or polls with
 * waitFor when Room or the view model works off the main thread. Tests that need the cloud sign in
 * only after start-up has written "store_last_update". The usual order is to seed, start the app,
 * sign in if needed, and then open the list.
 */
package com.torsatra.pigeons

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.gson.Gson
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
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class])
class PairsTest {
    /**
     * JUnit builds a new instance of this class for each test, so every test reads the application
     * Robolectric created for that test.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * db, pairs and prefs are getters rather than stored values, so each use looks them up again
     * for this test's application instead of holding an earlier object.
     */
    private val db get() = MyLoftDatabase.getInstance(app)
    private val pairs get() = db.pairDao()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun host() {
        // Host.prepare runs before anything below touches the database, the cloud instances or the
        // preferences.
        Host.prepare()
        // Opened for this test's application: the view models' factory keeps the first test's.
        db.pairDao()
        // Both cloud instances are cleared, so the documents and images a test reads are only the
        // ones it writes itself.
        FirebaseFirestore.getInstance().clear()
        FirebaseStorage.getInstance().clear()
        // Uses commit rather than apply, so the "intro" flag is already on disk before the app
        // starts and reads it.
        prefs.edit().putBoolean("intro", false).commit()
    }

    /** Listed in id order: the list sorts by the added date. */
    private fun pair(id: Int, nest: Int = 3, image: String? = null, state: Int = 0, added: Long = id * 1000L,
                     activeEggs: Int? = null, hatchedEggs: Int? = null, activeAlarm: Boolean = false,
                     hatchedAlarm: Boolean = false, incubation: String? = null, version: Int = 1) =
        Pair(id, image, activeAlarm, hatchedAlarm, false, if (incubation == null) 0 else 1, incubation,
            nest, "racing", "M$id", "F$id", "home", added, activeEggs, hatchedEggs, "", state, version)

    /** Room's LiveData and the view model's writes run off the main thread: idle until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 250 rounds of idling plus a 20 ms sleep, which is about five seconds of sleeping
        // in all. done is checked right after each idle, so a condition that is already true costs
        // one idle and no sleep.
        repeat(250) {
            Host.idle()
            if (done()) return
            Thread.sleep(20)
        }
        // Throwing instead of returning makes a condition that is never reached fail the test at
        // this point, not at a later assert.
        throw AssertionError("the app never got there")
    }

    /**
     * The cast fails at once if Host.start gives back any activity other than MainActivity.
     */
    private fun startApp(): MainActivity = Host.start() as MainActivity

    /** Signs in once the app's start-up tasks are done (so its start-up sync stays off). */
    private fun signIn(): String {
        waitFor { prefs.contains("store_last_update") }
        // Creating the account also signs that user in. The idle lets the task finish before
        // currentUser is read, and !! fails the test if no user was set.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("keeper@loft.test", "secret1")
        Host.idle()
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /** The drawer's "pairs" item, then the list's first delivery. */
    private fun openPairs(main: MainActivity, rows: Int? = null): MainActivity {
        // Runs the drawer menu's handler for nav_pairs just as a tap on that item would.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_pairs, 0)
        Host.idle()
        // When rows is null the condition compares itemCount with itself, so it holds after the
        // first idle. rows is the adapter's whole count and can include the slot that pairRows
        // leaves out: two pairs open with rows = 3 in several tests below.
        waitFor { main.pairsFrag.adapter.itemCount == (rows ?: main.pairsFrag.adapter.itemCount) }
        return main
    }

    private fun list(main: Activity, id: Int = R.id.list): RecyclerView {
        val list = main.findViewById<RecyclerView>(id)
        // An exact measure and layout of 1080 by 4000 px make the RecyclerView bind its rows.
        // Without them findViewHolderForAdapterPosition returns null and the !! calls in the
        // callers fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list
    }

    /** The rows showing a pair (the ad slot left out). */
    private fun pairRows(main: Activity): List<View> {
        val list = list(main)
        // Only view type 1 counts as a pair's row. Every kept position must be bound inside the
        // 4000 px layout, or the !! below fails.
        return (0 until list.adapter!!.itemCount).filter { list.adapter!!.getItemViewType(it) == 1 }
            .map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * The expected texts below show the pair type, father and mother on one line and a
     * day/month/year date on the next, e.g. "racing M21 F21\n1/1/1970".
     */
    private fun rowText(row: View) = row.findViewById<TextView>(R.id.list_item_description).text.toString()

    /**
     * Compares the resource id the drawable was created from, as recorded by Robolectric's shadow,
     * so it checks which icon was set and not its pixels.
     */
    private fun shows(view: ImageView, drawable: Int) = shadowOf(view.drawable).createdFromResId == drawable

    /** A tap on a pair's row opens its sheet. */
    private fun openSheet(main: MainActivity, row: Int) {
        // row indexes pairRows, so the extra slot is skipped and 0 is always the first pair shown.
        pairRows(main)[row].performClick()
        Host.idle()
    }

    private fun confirm() {
        // The first idle lets the dialog from the previous click appear. Without it the latest
        // dialog could be an older one or null.
        Host.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The second idle lets the confirmed action run before the caller starts waiting on its
        // results.
        Host.idle()
    }

    /**
     * The cast to TextInputEditText fails if the id names any other kind of view.
     */
    private fun text(activity: Activity, id: Int, value: String) =
        activity.findViewById<TextInputEditText>(id).setText(value)

    /**
     * The cloud path is users/{uid}/pairs/{id}, with the pair's number as the document id.
     */
    private fun pairDoc(uid: String, id: Int): DocumentReference =
        FirebaseFirestore.getInstance().collection("users").document(uid).collection("pairs").document(id.toString())

    private fun docData(doc: DocumentReference): Map<String, Any?>? {
        // get only returns a task, and the idle lets it complete before result is read.
        val task = doc.get()
        Host.idle()
        // data is null when the document does not exist, which the deletion and upload-limit tests
        // assert.
        return task.result!!.data
    }

    /**
     * The Storage name IMG_{id}_.jpg matches the local file name that photoFile builds.
     */
    private fun pairImage(uid: String, id: Int): StorageReference =
        FirebaseStorage.getInstance().reference.child("users").child(uid).child("pairs").child("IMG_${id}_.jpg")

    private fun photoFile(id: Int): File {
        // The file lives under filesDir/Pairs with the same name the form uses for a saved photo
        // (see the check in aPhotoFromThePickerIsStoredWithThePair).
        val file = File(app.filesDir, "Pairs/IMG_${id}_.jpg")
        file.parentFile!!.mkdirs()
        // The content is the text "jpeg 21" and not an image. Tests compare it with readText, and
        // the one that needs a decodable image overwrites it.
        file.writeText("jpeg $id")
        return file
    }

    private fun date(millis: Long): String {
        val cal = Calendar.getInstance()
        cal.timeInMillis = millis
        // Day/month/year without zero padding, with 1 added to Calendar's 0-based month: 30
        // December 2024 becomes "30/12/2024", the format the sheet and form show.
        return "${cal[Calendar.DAY_OF_MONTH]}/${cal[Calendar.MONTH] + 1}/${cal[Calendar.YEAR]}"
    }

    private fun millis(year: Int, month: Int, day: Int): Long {
        val cal = Calendar.getInstance()
        // The month is converted to Calendar's 0-based form and the time is set to 10:00:00. set
        // leaves the millisecond field at the value getInstance had, so callers compare dates, not
        // exact millis.
        cal.set(year, month - 1, day, 10, 0, 0)
        return cal.timeInMillis
    }

    // ---- the list ----

    @Test
    fun theDrawerOpensThePairsListWithEachPairsAlarmState() {
        // Pair 21 has only the active alarm on, so its row shows the notify icon. Pair 22 has both
        // alarms and its eggs, so it shows alarm_done.
        pairs.insertPair(pair(21, nest = 4, activeAlarm = true))
        pairs.insertPair(pair(22, nest = 5, activeAlarm = true, hatchedAlarm = true, activeEggs = 2, hatchedEggs = 2))
        // A pair with state 3 is not listed, which leaves two pair rows.
        pairs.insertPair(pair(23, nest = 6, state = 3))
        val main = openPairs(startApp(), rows = 3)

        assertEquals("Pairs follow-up", main.findViewById<MaterialToolbar>(R.id.mainToolbar).title)
        val rows = pairRows(main)
        // Both pairs were added id × 1000 ms after the epoch, and both show 1/1/1970.
        assertEquals(listOf("racing M21 F21\n1/1/1970", "racing M22 F22\n1/1/1970"), rows.map { rowText(it) })
        assertEquals(listOf("4", "5"), rows.map { it.findViewById<TextView>(R.id.nest_no).text.toString() })
        assertTrue(shows(rows[0].findViewById(R.id.list_item_alarm_state), R.drawable.ic_action_notify))
        assertTrue(shows(rows[1].findViewById(R.id.list_item_alarm_state), R.drawable.ic_action_alarm_done))
        assertEquals(View.GONE, main.findViewById<View>(R.id.no_pairs).visibility)
    }

    @Test
    fun withoutPairsTheListShowsItsEmptyText() {
        val main = openPairs(startApp())
        // With no pairs the adapter holds no items at all, not even the extra slot.
        assertEquals(0, main.pairsFrag.adapter.itemCount)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.no_pairs).visibility)
    }

    @Test
    fun theToolbarSearchFiltersPairsByTheirFieldsAndIncubationData() {
        // Pair 21's nest 14 is what the query "4" matches. Pair 22 matches "checker" only through
        // the father inside its incubation JSON, and the case differs.
        pairs.insertPair(pair(21, nest = 14))
        pairs.insertPair(pair(22, nest = 5, incubation = "{\"nestNo\":\"9\",\"pairType\":\"t\",\"father\":\"Checker\",\"mother\":\"m\"}"))
        pairs.insertPair(pair(23, nest = 6))
        val main = openPairs(startApp(), rows = 4)

        // setQuery with submit false still filters the list, so the test needs no submit.
        main.searchView.setQuery("checker", false)
        Host.idle()
        assertEquals(listOf("racing M22 F22\n1/1/1970"), pairRows(main).map { rowText(it) })
        main.searchView.setQuery("4", false)
        Host.idle()
        assertEquals(listOf("racing M21 F21\n1/1/1970"), pairRows(main).map { rowText(it) })
        // When no pair matches, the filtered list shows the same empty text as an empty database.
        main.searchView.setQuery("nothing like it", false)
        Host.idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.no_pairs).visibility)
    }

    // ---- add and edit ----

    @Test
    fun theAddButtonOpensTheFormThatStoresANewPair() {
        // Pigeon 11 is the only pigeon stored, so it is the first entry the mother picker lists.
        pigeonsWithColour()
        val main = openPairs(startApp())
        // Robolectric records the started intent but does not launch the activity, so the form is
        // built by hand from nextStartedActivity.
        main.findViewById<View>(R.id.fab_add_pair).performClick()
        val form = Robolectric.buildActivity(PairActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        text(form, R.id.nest_no, "7")
        text(form, R.id.pair_type, "show")
        // The father is typed as free text through q_new and n_save. The mother is picked from the
        // stored pigeons through q_select.
        form.findViewById<View>(R.id.father_root).performClick()
        form.findViewById<View>(R.id.q_new).performClick()
        text(form, R.id.parent_text, "blue bar")
        form.findViewById<View>(R.id.n_save).performClick()
        form.findViewById<View>(R.id.mother_root).performClick()
        form.findViewById<View>(R.id.q_select).performClick()
        list(form, R.id.s_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // incubate_at shows the incubation fields. The saved pair gets incubationState 2 and keeps
        // those fields as JSON in incubationData.
        form.findViewById<View>(R.id.incubate_at).performClick()
        text(form, R.id.incubation_nest_no, "9")
        text(form, R.id.incubation_pair_type, "racer")
        text(form, R.id.activated_eggs, "2")
        form.findViewById<View>(R.id.fab_save).performClick()

        assertTrue(form.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        val saved = pairs.getRecentPairs().single()
        // A new pair starts at version 1 with state 0, and here with incubationState 2 from
        // incubate_at.
        assertEquals(listOf(7, 2, 1, 0), listOf(saved.nestNo, saved.incubationState, saved.version, saved.state))
        // The free-text father is stored as typed. The picked mother is stored as "id=11", a
        // reference to the pigeon.
        assertEquals(listOf("show", "blue bar", "id=11"), listOf(saved.pairType, saved.father, saved.mother))
        // hatchedEggs is null because that field was left empty.
        assertEquals(listOf(2, null), listOf(saved.activeEggs, saved.hatchedEggs))
        assertEquals("9", Gson().fromJson(saved.incubationData, Map::class.java)["nestNo"])
        waitFor { pairRows(main).size == 1 }
        // The row resolves the mother's "id=11" to that pigeon's "Blue check" text instead of
        // showing the raw reference.
        assertTrue(rowText(pairRows(main)[0]).startsWith("show blue bar Blue check\n"))
    }

    /**
     * Its "Blue check" text is what the new pair's row shows for the mother, and the dashboard
     * test adds two more pigeons after it.
     */
    private fun pigeonsWithColour() =
        db.pigeonDao().insertPigeon(Pigeon(11, "EG-1", 2020, null, "racer", "Blue check", null, null, "home", 1, 0, "", 0, 0))

    @Test
    fun editFromThePairsSheetSavesTheChangesAndClosesTheSheet() {
        pairs.insertPair(pair(21, nest = 4, activeAlarm = true))
        val main = openPairs(startApp(), rows = 1)
        openSheet(main, 0)
        // A tap on a row expands the sheet fully.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, main.pairsFrag.sheetBehavior.state)
        main.findViewById<View>(R.id.sheet_edit).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        // The form is built from the intent sheet_edit started, and it opens filled with pair 21's
        // nest number and father.
        val form = Robolectric.buildActivity(PairActivity::class.java, started.intent).setup().get()
        assertEquals("4", form.findViewById<TextInputEditText>(R.id.nest_no).text.toString())
        assertEquals("M21", form.findViewById<TextView>(R.id.father_description).text.toString())
        text(form, R.id.nest_no, "8")
        text(form, R.id.activated_eggs, "2")
        text(form, R.id.hatched_eggs, "1")
        form.findViewById<View>(R.id.fab_save).performClick()
        // Robolectric does not hand the form's result back by itself. Passing it in is what makes
        // the list collapse the sheet.
        shadowOf(main).receiveResult(started.intent, shadowOf(form).resultCode, null)
        Host.idle()

        val saved = pairs.findPairById("21")!!
        // Saving an edit raises the version from 1 to 2.
        assertEquals(listOf(8, 2, 1, 2), listOf(saved.nestNo, saved.activeEggs, saved.hatchedEggs, saved.version))
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, main.pairsFrag.sheetBehavior.state)
        // The row is bound again once the list gets the new data, so the test waits for it rather
        // than asserting at once.
        waitFor { pairRows(main)[0].findViewById<TextView>(R.id.nest_no).text == "8" }
        // eggs laid and the alarm done: the row no longer waits for eggs
        assertTrue(shows(pairRows(main)[0].findViewById(R.id.list_item_alarm_state), R.drawable.ic_action_alarm_on))
    }

    @Test
    fun theFormRefusesEmptyRequiredFieldsWithItsMessage() {
        // "state" 1 with no pairID gives an empty form.
        val form = Robolectric.buildActivity(PairActivity::class.java, Intent().putExtra("state", 1)).setup().get()
        val message = form.getString(R.string.please_enter_value)
        // Each save flags only the first empty required field and keeps the form open. The order
        // is nest number, pair type, then with incubate_for the incubation nest number and pair
        // type.
        form.findViewById<View>(R.id.fab_save).performClick()
        assertEquals(message, form.findViewById<TextInputEditText>(R.id.nest_no).error)
        text(form, R.id.nest_no, "3")
        form.findViewById<View>(R.id.fab_save).performClick()
        assertEquals(message, form.findViewById<TextInputEditText>(R.id.pair_type).error)
        text(form, R.id.pair_type, "show")
        form.findViewById<View>(R.id.incubate_for).performClick()
        form.findViewById<View>(R.id.fab_save).performClick()
        assertEquals(message, form.findViewById<TextInputEditText>(R.id.incubation_nest_no).error)
        text(form, R.id.incubation_nest_no, "2")
        form.findViewById<View>(R.id.fab_save).performClick()
        assertEquals(message, form.findViewById<TextInputEditText>(R.id.incubation_pair_type).error)
        assertFalse(form.isFinishing)
        // None of the refused saves wrote anything.
        assertTrue(pairs.getRecentPairs().isEmpty())
        // back to the basic pair: the hidden incubation fields are no longer asked for
        form.findViewById<View>(R.id.basic).performClick()
        form.findViewById<View>(R.id.fab_save).performClick()
        assertTrue(form.isFinishing)
    }

    @Test
    fun aPhotoFromThePickerIsStoredWithThePair() {
        val form = Robolectric.buildActivity(PairActivity::class.java, Intent().putExtra("state", 1)).setup().get()
        form.findViewById<View>(R.id.new_pair_photo).performClick()
        Host.idle()
        // The photo picker is a DialogFragment with the tag "picker". Its root's first child is
        // the RecyclerView of tiles, which needs a layout of its own before any tile can be
        // clicked.
        val picker = form.supportFragmentManager.findFragmentByTag("picker") as DialogFragment
        val tiles = (picker.requireView() as ViewGroup).getChildAt(0) as RecyclerView
        tiles.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        tiles.layout(0, 0, 1080, 1000)
        tiles.findViewHolderForAdapterPosition(0)!!.itemView.performClick() // the Gallery tile
        val gallery = shadowOf(form).nextStartedActivityForResult
        val chosen = File(app.cacheDir, "chosen.png")
        // Writes a real 40×30 PNG so the form can decode what the gallery returns.
        FileOutputStream(chosen).use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The gallery's result comes back as a file Uri in the data of an OK result.
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(chosen)))
        Host.idle()
        text(form, R.id.nest_no, "7")
        text(form, R.id.pair_type, "show")
        form.findViewById<View>(R.id.fab_save).performClick()

        val saved = pairs.getRecentPairs().single()
        // The chosen picture is written to filesDir/Pairs/IMG_{id}_.jpg under the new pair's id,
        // and the pair's image holds that path. The stored file is not empty.
        assertEquals(File(app.filesDir, "Pairs/IMG_${saved.id}_.jpg").path, saved.image)
        assertTrue(File(saved.image!!).length() > 0)
    }

    // ---- the pair's sheet and its day counters ----

    @Test
    fun thePairsSheetCountsItsDaysWithTheCountersFromSettings() {
        // The three counters are set to 5, 18 and 30 days.
        prefs.edit().putInt("notify_activated_after", 5).putInt("notify_hatched_after", 18)
            .putInt("notify_wear_ring_after", 30).commit()
        pairs.insertPair(pair(21, added = millis(2024, 1, 20), activeEggs = 2, activeAlarm = true))
        val main = openPairs(startApp(), rows = 1)
        openSheet(main, 0)

        val sheet = main.findViewById<TextView>(R.id.sheet_description).text.toString()
        // Every date counts from the first egg on 20/1/2024: +5 is 25/1, +18 is 7/2 (20 + 18 = 38,
        // less January's 31), and +30 is 19/2.
        assertTrue(sheet, sheet.contains("First egg: 20/1/2024\nEgg examination: 25/1/2024\nHatching: 7/2/2024\nRinging: 19/2/2024"))
        assertTrue(sheet, sheet.contains("Father: M21"))
        assertEquals("3", main.findViewById<TextView>(R.id.sheet_nest_no).text.toString())
        // A pair in state 0 shows the cloud-off icon. After an upload the icon becomes cloud_done.
        assertTrue(shows(main.findViewById(R.id.sheet_upload_state), R.drawable.ic_action_cloud_off))
    }

    @Test
    fun theFormsDatesFollowTheCountersAndTheChosenFirstEggDay() {
        prefs.edit().putInt("notify_activated_after", 3).putInt("notify_hatched_after", 10)
            .putInt("notify_wear_ring_after", 20).commit()
        pairs.insertPair(pair(21, added = millis(2024, 2, 25)))
        // "state" 2 with a "pairID" loads that pair into the form for editing.
        val form = Robolectric.buildActivity(PairActivity::class.java,
            Intent().putExtra("state", 2).putExtra("pairID", "21")).setup().get()
        fun dates() = listOf(R.id.date_of_added, R.id.date_of_activated, R.id.date_of_hatched, R.id.date_of_wearing_ring)
            .map { form.findViewById<TextView>(it).text.toString().substringAfterLast(" ") }
        // From 25/2/2024 in a leap year: +3 is 28/2, +10 is 6/3 (35 less February's 29), and +20
        // is 16/3.
        assertEquals(listOf("25/2/2024", "28/2/2024", "6/3/2024", "16/3/2024"), dates())

        form.findViewById<View>(R.id.edit_date_of_added).performClick()
        val picker = ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        // The month is 0-based here, so 11 is December. The dates follow across the new year: +3
        // is 2/1/2025, +10 is 9/1 and +20 is 19/1.
        picker.updateDate(2024, 11, 30)
        picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals(listOf("30/12/2024", "2/1/2025", "9/1/2025", "19/1/2025"), dates())
        form.findViewById<View>(R.id.fab_save).performClick()
        assertEquals("30/12/2024", date(pairs.findPairById("21")!!.addedDate))
    }

    @Test
    fun aRowAndTheSheetShowNoPhotoForAPairWithout() {
        // The jpeg() bytes replace the placeholder text, so this photo loads as a BitmapDrawable.
        pairs.insertPair(pair(21, nest = 12, image = photoFile(21).apply { writeBytes(jpeg()) }.path))
        pairs.insertPair(pair(22, nest = 13))
        val main = openPairs(startApp(), rows = 3)
        openSheet(main, 0)
        val sheetImage = main.findViewById<ImageView>(R.id.sheet_image)
        // The photo loads asynchronously, so the test waits for the bitmap before going on.
        waitFor { sheetImage.drawable is BitmapDrawable }
        main.onBackPressed()
        // Back closes the sheet. Idling the looper for a second lets that settle before the next
        // sheet opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        openSheet(main, 1)
        // The sheet for the pair without a photo has no drawable, so the first pair's bitmap is
        // not left in it.
        assertNull(sheetImage.drawable)
        // the first row bound again, to the pair without a photo, as on scrolling
        val row = pairRows(main)[0]
        val image = row.findViewById<ImageView>(R.id.list_item_image)
        // The test waits for row 0's own photo first, so clearing it afterwards is a real change.
        waitFor { image.drawable is BitmapDrawable }
        val list = list(main)
        // The adapter's pairs list is searched by id and may hold nulls, hence it?.id. Binding row
        // 0's holder to pair 22 works the way recycling on a scroll would.
        list.adapter!!.bindViewHolder(list.getChildViewHolder(row), main.pairsFrag.adapter.pairs.indexOfFirst { it?.id == 22 })
        Host.idle()
        assertEquals("13", row.findViewById<TextView>(R.id.nest_no).text.toString())
        // The rebound row shows pair 22's nest number and no photo at all, instead of keeping pair
        // 21's.
        assertNull(image.drawable)
    }

    // ---- deleting ----

    @Test
    fun deleteFromThePairsSheetRemovesThePairAndItsPhoto() {
        val photo = photoFile(21)
        pairs.insertPair(pair(21, image = photo.path))
        pairs.insertPair(pair(22))
        val main = openPairs(startApp(), rows = 3)
        openSheet(main, 0)
        main.findViewById<View>(R.id.sheet_delete).performClick()
        confirm()

        // Deleting from the sheet removes the row, the database entry and the local photo file,
        // and it collapses the sheet.
        waitFor { pairRows(main).size == 1 }
        assertEquals(listOf(22), pairs.getRecentPairs().map { it.id })
        assertFalse(photo.exists())
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, main.pairsFrag.sheetBehavior.state)
    }

    @Test
    fun selectionModeDeletesTheCheckedPairs() {
        pairs.insertPair(pair(21))
        pairs.insertPair(pair(22))
        pairs.insertPair(pair(23))
        val main = openPairs(startApp(), rows = 4)
        val toolbar = main.findViewById<MaterialToolbar>(R.id.mainToolbar)
        // The long click turns selection mode on for the list.
        pairRows(main)[0].performLongClick()
        Host.idle()
        assertTrue(main.pairsFrag.isSelectionMode)
        // The first row's checkbox and a tap on the third row select pairs 21 and 23, and the
        // toolbar title counts two.
        pairRows(main)[0].findViewById<CheckBox>(R.id.checkbox).performClick()
        pairRows(main)[2].performClick()
        assertEquals("2 pairs selected", toolbar.title)
        // The delete action in the toolbar removes only the checked pairs, so 22 is left. It then
        // leaves selection mode and restores the usual title.
        toolbar.menu.performIdentifierAction(R.id.action_selected_delete, 0)
        confirm()

        waitFor { pairRows(main).size == 1 }
        assertEquals(listOf(22), pairs.getRecentPairs().map { it.id })
        assertFalse(main.pairsFrag.isSelectionMode)
        assertEquals("Pairs follow-up", toolbar.title)
    }

    // ---- statistics ----

    @Test
    fun statsRowsAreKeptPerPairAndRefreshedByANewerVersion() {
        pairs.insertPair(pair(21, nest = 4, activeEggs = 2, hatchedEggs = 1))
        pairs.insertPair(pair(22, nest = 5, activeEggs = 2))
        val main = openPairs(startApp(), rows = 3)
        waitFor { db.pairStatsDao().getAllStats().isNotEmpty() }
        // Stats are kept only for pair 21, which has hatchedEggs. Pair 22 has null hatchedEggs and
        // gets no stats row.
        assertEquals(listOf(21), db.pairStatsDao().getAllStats().map { it.id })

        fun edit(hatched: String) {
            // Each edit loads pair 21, changes only its hatched eggs and saves. That raises its
            // version by one: 1 → 2 → 3.
            val form = Robolectric.buildActivity(PairActivity::class.java,
                Intent().putExtra("state", 2).putExtra("pairID", "21")).setup().get()
            text(form, R.id.hatched_eggs, hatched)
            form.findViewById<View>(R.id.fab_save).performClick()
        }
        edit("2")
        waitFor { db.pairStatsDao().getStats(21).version == 2 }
        // The stats row copies the nest number and both egg counts of the new version.
        assertEquals(listOf(4, 2, 2), db.pairStatsDao().getStats(21).let { listOf(it.nestNo, it.activeEggs, it.hatchedEggs) })
        // signed in (sync off), the list's other observer keeps the stats as well
        signIn()
        openPairs(main, rows = 3)
        edit("0")
        // Setting hatched eggs to 0 still rewrites the stats row for version 3.
        waitFor { db.pairStatsDao().getStats(21).version == 3 }
        assertEquals(0, db.pairStatsDao().getStats(21).hatchedEggs)
    }

    private fun openDashboard(): MainActivity {
        val main = startApp()
        // Opens the dashboard through the same drawer menu the pairs list uses.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_dashboard, 0)
        Host.idle()
        return main
    }

    @Test
    fun theDashboardCountsPigeonsPairsHatchedEggsAndTheSuccessRate() {
        pigeonsWithColour()
        db.pigeonDao().insertPigeon(Pigeon(12, "EG-2", 2020, null, "racer", "red", null, null, "home", 0, 0, "", 0, 0))
        // Three pigeons are stored, yet the dashboard counts two.
        db.pigeonDao().insertPigeon(Pigeon(13, "EG-3", 2020, null, "racer", "red", null, null, "home", 0, 0, "", 3, 0))
        pairs.insertPair(pair(21))
        // Pair 22 has state 3, so only pair 21 is counted: "1 Pairs".
        pairs.insertPair(pair(22, state = 3))
        // Stats rows count even when no pair has their id (31, 32). Hatched eggs are 2 + 1 + 0 =
        // 3, and the rate is 3 hatched of 2 + 2 + 2 = 6 active eggs, which is 50.00%.
        db.pairStatsDao().insertStats(PairStats(21, 4, 1000L, 2, 2, 1))
        db.pairStatsDao().insertStats(PairStats(31, 4, 1000L, 2, 1, 1))
        db.pairStatsDao().insertStats(PairStats(32, 6, 1000L, 2, 0, 1))
        val main = openDashboard()

        fun shown(id: Int) = main.findViewById<TextView>(id).text.toString()
        assertEquals("2 Pigeons", shown(R.id.d_pigeons_no))
        assertEquals("1 Pairs", shown(R.id.d_pairs_no))
        assertEquals("3 Hatched eggs", shown(R.id.d_hatched))
        assertEquals("50.00%", shown(R.id.d_success_rate))
    }

    @Test
    fun theDashboardsNestListSumsEachNest() {
        db.pairStatsDao().insertStats(PairStats(31, 6, 1000L, 2, 0, 1))
        db.pairStatsDao().insertStats(PairStats(32, 4, 2000L, 2, 2, 1))
        db.pairStatsDao().insertStats(PairStats(33, 4, 3000L, 2, 1, 1))
        val main = openDashboard()

        // Nest 4 sums stats 32 and 33 to 3 hatched of 4 active, 75.00%. Nest 6 has 0 of 2, 0.00%.
        // Nest 4 is listed first although nest 6 was inserted first.
        assertEquals(listOf("Nest", "Hatched", "Success rate", "4", "3", "75.00%", "6", "0", "0.00%"),
            Host.visibleTexts(list(main, R.id.nests_statistics_list)))
    }

    @Test
    fun withoutStatsTheDashboardKeepsItsZeroRate() {
        val main = openDashboard()
        // With no stats rows the rate stays at the zero_percent string, and the nest list holds
        // only its header.
        assertEquals(app.getString(R.string.zero_percent), main.findViewById<TextView>(R.id.d_success_rate).text.toString())
        assertEquals("0 Hatched eggs", main.findViewById<TextView>(R.id.d_hatched).text.toString())
        assertEquals(listOf("Nest", "Hatched", "Success rate"), Host.visibleTexts(list(main, R.id.nests_statistics_list)))
    }

    // ---- cloud ----

    @Test
    fun withSyncOnNewAndChangedPairsAreUploadedWithTheirImages() {
        // Sync is turned on before start-up, so the list uploads once the user is signed in.
        prefs.edit().putBoolean("sync_state", true).commit()
        val photo = photoFile(21)
        // Pairs in state 1 are uploaded and move to state 2. Pair 23 in state 0 is never uploaded,
        // so it has no document.
        pairs.insertPair(pair(21, image = photo.path, state = 1))
        pairs.insertPair(pair(22, state = 1, version = 4))
        pairs.insertPair(pair(23, state = 0))
        val main = startApp()
        val uid = signIn()
        openPairs(main, rows = 4)

        waitFor { pairs.findPairById("21")!!.state == 2 && pairs.findPairById("22")!!.state == 2 }
        // the document holds the uploaded image's URL, the device keeps its own file
        val doc = docData(pairDoc(uid, 21))!!
        // The document's image is a URI of the uploaded copy, and reading it back gives the local
        // file's text "jpeg 21".
        assertEquals("jpeg 21", File(Uri.parse(doc["image"] as String).path!!).readText())
        assertEquals(photo.path, pairs.findPairById("21")!!.image)
        // Firestore returns whole numbers as Long, so the version 4 of pair 22 is compared as 4L.
        assertEquals(4L, docData(pairDoc(uid, 22))!!["version"])
        assertNull(docData(pairDoc(uid, 23)))
        openSheet(main, 0)
        assertTrue(shows(main.findViewById(R.id.sheet_upload_state), R.drawable.ic_action_cloud_done))
    }

    @Test
    fun pullToRefreshBringsTheCloudsPairsAndDropsThoseDeletedElsewhere() {
        prefs.edit().putBoolean("sync_state", true).commit()
        pairs.insertPair(pair(21, state = 2, nest = 1))
        pairs.insertPair(pair(22, state = 2, nest = 2))
        val main = startApp()
        val uid = signIn()
        // The cloud documents use Long numbers, as Firestore does. Only pair 30's document names
        // an image, and that image is put into Storage below.
        fun cloudPair(id: Int, nest: Long, version: Long, image: Boolean) = mapOf("id" to id.toLong(),
            "image" to (if (image) "file:///cloud/IMG_${id}_.jpg" else null), "activeAlarm" to true,
            "hatchedAlarm" to false, "wearingRingAlarm" to false, "incubationState" to 0L, "incubationData" to null,
            "nestNo" to nest, "pairType" to "cloud", "father" to "a", "mother" to "b", "loftName" to "", "addedDate" to 5L,
            "activeEggs" to 2L, "hatchedEggs" to null, "notes" to "", "state" to 2L, "version" to version)
        // The cloud holds pair 21 at version 2 with nest 11, pair 30 that the device lacks, and no
        // pair 22.
        pairDoc(uid, 21).set(cloudPair(21, 11, 2, false))
        pairDoc(uid, 30).set(cloudPair(30, 30, 1, true))
        val cloudPhoto = File(app.cacheDir, "cloud.jpg")
        cloudPhoto.writeText("cloud photo")
        pairImage(uid, 30).putFile(Uri.fromFile(cloudPhoto))
        // The idle lets the writes and the upload finish before the list opens and before the
        // refresh pulls.
        Host.idle()
        openPairs(main, rows = 3)

        // the pull's own listener: the gesture ends in a view animation, which does not run here
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // mListener is SwipeRefreshLayout's private field. Reflection reaches the listener that
        // the list set there, so it can be called directly.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").also { it.isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

        // After the pull, pair 21 takes the cloud's newer nest 11, pair 30 is added and pair 22 is
        // dropped. The test waits on all three because the pull runs off the main thread.
        waitFor { pairs.findPairById("30") != null && pairs.findPairById("22") == null && pairs.findPairById("21")!!.nestNo == 11 }
        val pulled = pairs.findPairById("30")!!
        assertEquals(listOf(30, 2, 2), listOf(pulled.nestNo, pulled.activeEggs, pulled.state))
        // The pulled pair's image is a local file holding the Storage copy's text.
        assertEquals("cloud photo", File(pulled.image!!).readText())
        // The spinner is off again once the pull ends, and the list then shows two pairs.
        assertFalse(swipe.isRefreshing)
        waitFor { pairRows(main).size == 2 }
    }

    @Test
    fun deletingWhileSyncingRemovesTheCloudCopyThenThePair() {
        prefs.edit().putBoolean("sync_state", true).commit()
        val photo = photoFile(21)
        pairs.insertPair(pair(21, image = photo.path, state = 1))
        val main = startApp()
        val uid = signIn()
        openPairs(main, rows = 1)
        // The upload has to finish first so that there is a cloud copy to delete.
        waitFor { pairs.findPairById("21")!!.state == 2 }
        assertTrue(docData(pairDoc(uid, 21)) != null)

        openSheet(main, 0)
        main.findViewById<View>(R.id.sheet_delete).performClick()
        confirm()

        waitFor { pairs.getRecentPairs().isEmpty() }
        // After the delete the document is gone, the Storage image's URL can no longer be fetched,
        // the local photo is removed and the list shows its empty text.
        assertNull(docData(pairDoc(uid, 21)))
        val image = pairImage(uid, 21).downloadUrl
        Host.idle()
        assertFalse(image.isSuccessful)
        assertFalse(photo.exists())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.no_pairs).visibility)
    }

    @Test
    fun anUnpaidUserUploadsUpToFortyNinePairsAndIsWarnedAtFifty() {
        prefs.edit().putBoolean("sync_state", true).commit()
        // 48 pairs are already uploaded and pair 49 is waiting, so one more upload brings the
        // cloud to 49.
        for (id in 1..48) pairs.insertPair(pair(id, state = 2))
        pairs.insertPair(pair(49, state = 1))
        val main = startApp()
        val uid = signIn()
        openPairs(main, rows = 50)
        waitFor { pairs.findPairById("49")!!.state == 2 }
        // At 49 uploaded pairs no warning is shown.
        assertEquals(View.GONE, main.findViewById<View>(R.id.warning).visibility)

        // Pair 50 is added while the list is open. It stays in state 1 with no cloud document.
        pairs.insertPair(pair(50, state = 1))
        waitFor { main.pairList.size == 50 }
        assertEquals(1, pairs.findPairById("50")!!.state)
        assertNull(docData(pairDoc(uid, 50)))
        // the warning is set as the screen opens
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_dashboard, 0)
        // rows is left null because the list is reopened only to check the warning.
        openPairs(main)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.warning).visibility)
    }

    @Test
    fun aProUserUploadsPastFiftyPairs() {
        prefs.edit().putBoolean("sync_state", true).commit()
        for (id in 1..50) pairs.insertPair(pair(id, state = 2))
        pairs.insertPair(pair(51, state = 1))
        val main = startApp()
        waitFor { prefs.contains("store_last_update") }
        // Signs in by hand rather than through signIn, because the user's document must be written
        // before the pro check.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("pro@loft.test", "secret1")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        FirebaseFirestore.getInstance().collection("users").document(uid)
            .set(mapOf("isPro" to Timestamp(Date(System.currentTimeMillis() + 86_400_000L))))
        Host.idle()
        assertTrue(AppUtils.isProUser(main))
        // All 51 pairs are listed, and the 51st is uploaded past the unpaid limit.
        openPairs(main, rows = 51)

        waitFor { pairs.findPairById("51")!!.state == 2 }
        // The document's id field is stored as a Long.
        assertEquals(51L, docData(pairDoc(uid, 51))!!["id"])
    }

    @Test
    fun aNestRowRecycledAsTheHeaderShowsTheHeaderTexts() {
        db.pairStatsDao().insertStats(PairStats(31, 6, 1000L, 2, 0, 1))
        val nests = list(openDashboard(), R.id.nests_statistics_list)
        // the nest's row bound again as the header, as on scrolling back up
        val row = nests.findViewHolderForAdapterPosition(1)!!
        nests.adapter!!.bindViewHolder(row, 0)
        assertEquals(listOf("Nest", "Hatched", "Success rate"), Host.visibleTexts(row.itemView))
    }

    @Test
    fun aPhotoPickedWhileEditingButNotSavedLeavesTheStoredPhoto() {
        val photo = photoFile(21)
        pairs.insertPair(pair(21, image = photo.path))
        val form = Robolectric.buildActivity(PairActivity::class.java,
            Intent().putExtra("state", 2).putExtra("pairID", "21")).setup()
        val chosen = File(app.cacheDir, "chosen.png")
        FileOutputStream(chosen).use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Calls the picker's callback directly with a real PNG, skipping the picker dialog.
        form.get().onSingleImageSelected(Uri.fromFile(chosen), null)
        // The form is destroyed without a save, and the stored file keeps its text "jpeg 21". The
        // pair also keeps its image path.
        form.pause().stop().destroy()
        assertEquals("jpeg 21", photo.readText())
        assertEquals(photo.path, pairs.findPairById("21")!!.image)
    }
}
