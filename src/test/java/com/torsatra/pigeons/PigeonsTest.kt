/*
 * Drives the pigeon screens end to end under Robolectric: the list, the details sheet, the add and
 * edit form, the family tree and cloud sync through Firebase Auth, Firestore and Storage. Each
 * test seeds the database through dao(), opens a screen as a keeper would (launcher, drawer, taps,
 * dialogs), then checks views, stored rows, photo files or cloud documents. Every helper follows
 * the same order: act on a view, then pump the main looper with Host.idle or settle so background
 * writes and list refreshes land before anything is asserted. The @Before step empties both cloud
 * stores so each test starts from the same state.
 */
package com.torsatra.pigeons

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.asksira.bsimagepicker.BSImagePicker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertEquals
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class])
class PigeonsTest {
    /**
     * The Robolectric application, shared by the database, preference, file and string lookups
     * below.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the default preferences are fetched again on each use; every write through it
     * uses commit(), so the value is stored before the next step runs.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun host() {
        Host.prepare()
        // Emptying Firestore and Storage keeps documents and files from one test out of the next.
        FirebaseFirestore.getInstance().clear()
        FirebaseStorage.getInstance().clear()
        // Committed before any activity starts, so the app reads false for "intro" on its first
        // launch in every test.
        prefs.edit().putBoolean("intro", false).commit()
    }

    /**
     * Fetched again at each use, never held in a field.
     */
    private fun dao() = MyLoftDatabase.getInstance(app).pigeonDao()

    /**
     * Fills the full Pigeon constructor with fixed birth year 2020, type "racer", loft "home",
     * gender 0, status 0 and empty notes. Only the fields the tests vary are parameters, in the
     * constructor's order: id, ring, year, image, type, colour, father, mother, loft, gender,
     * status, notes, state, version.
     */
    private fun pigeon(id: Int, ring: String?, color: String = "blue", father: String? = null, mother: String? = null,
                       state: Int = 0, version: Int = 1, image: String? = null) =
        Pigeon(id, ring, 2020, image, "racer", color, father, mother, "home", 0, 0, "", state, version)

    /** Runs the main looper until [done] holds, letting background writes and Room's refreshes land. */
    private fun settle(done: () -> Boolean = { false }) {
        // At most 60 rounds with a 25 ms sleep each, about 1.5 s in all. settle never fails on
        // timeout; the caller's next assertion does. With the default condition it always runs all
        // 60 rounds.
        repeat(60) {
            Host.idle()
            if (done()) return
            // A real sleep, because idling the main looper does not advance background threads;
            // this gives them time to post their results.
            Thread.sleep(25)
        }
        // One last idle, so work posted during the final sleep still runs before the caller
        // asserts.
        Host.idle()
    }

    private fun signIn(): String {
        // The account creation task completes on Host.idle, after which currentUser is set; the !!
        // below relies on that order.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("keeper@example.com", "secret12")
        Host.idle()
        // Committed before any activity opens, so screens started afterwards read sync as on; only
        // the sync tests call this.
        prefs.edit().putBoolean("sync_state", true).commit()
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /** MainActivity reached as the launcher does, then "pigeons" from its drawer. */
    private fun openPigeons(): MainActivity {
        // The cast throws if the launcher path ends on any activity other than MainActivity.
        val main = Host.start() as MainActivity
        // Runs the drawer item's action without opening the drawer.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_pigeons, 0)
        settle()
        return main
    }

    /**
     * A RecyclerView binds rows only once it has been measured and laid out, so it is forced to an
     * exact 1080×1920. Only the attached children are returned, not every adapter item.
     */
    private fun cells(main: MainActivity): List<View> {
        val list = main.findViewById<RecyclerView>(R.id.list)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * The tests read each row's ring from no_image_text, the band shown in place of a photo; it
     * holds the ring id even for rows with a photo.
     */
    private fun shownRings(main: MainActivity) = cells(main).map { it.findViewById<TextView>(R.id.no_image_text).text.toString() }

    /**
     * first() throws NoSuchElementException if no visible row shows that ring.
     */
    private fun cell(main: MainActivity, ring: String) = cells(main).first { it.findViewById<TextView>(R.id.no_image_text).text == ring }

    private fun tapPigeon(main: MainActivity, ring: String) {
        cell(main, ring).findViewById<View>(R.id.pigeon_list_item).performClick()
        settle()
    }

    /** Follows the activity [from] started last; the fragment's request code is kept by Robolectric. */
    private fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        // Peek leaves the intent queued. sheetEditChangesThePigeonAndCollapsesTheSheet later pops
        // it with nextStartedActivity to send a result back.
        val intent = shadowOf(from).peekNextStartedActivity()
        assertEquals(cls.name, intent.component!!.className)
        // The target is built from the very intent that was started, so its extras arrive; setup()
        // runs it through create, start and resume.
        return Robolectric.buildActivity(cls, intent).setup().get().also { Host.idle() }
    }

    /**
     * Assumes the latest dialog is an AlertDialog and presses its positive button, then waits for
     * the work the confirmation starts.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    private fun fill(form: PigeonActivity, ring: String, year: String, type: String, color: String) {
        form.findViewById<TextInputEditText>(R.id.ring_id).setText(ring)
        form.findViewById<TextInputEditText>(R.id.birth_year).setText(year)
        form.findViewById<TextInputEditText>(R.id.pigeon_type).setText(type)
        form.findViewById<TextInputEditText>(R.id.pigeon_color).setText(color)
    }

    private fun save(form: PigeonActivity) {
        form.findViewById<View>(R.id.fab_save).performClick()
        // A single idle only; tests that wait for a background write or upload call settle
        // themselves afterwards.
        Host.idle()
    }

    @Test
    fun listShowsStoredPigeonsInAGrid() {
        dao().insertPigeon(pigeon(1, "EG-1"))
        dao().insertPigeon(pigeon(2, "EG-2"))
        // State 3 keeps a pigeon off the list: only EG-1 and EG-2 are expected to show.
        dao().insertPigeon(pigeon(3, "EG-3", state = 3))
        val main = openPigeons()
        assertEquals(listOf("EG-1", "EG-2"), shownRings(main))
        // Three columns per row.
        assertEquals(3, (main.findViewById<RecyclerView>(R.id.list).layoutManager as GridLayoutManager).spanCount)
        assertEquals(View.GONE, main.findViewById<View>(R.id.no_pigeons).visibility)
    }

    @Test
    fun emptyLoftShowsTheNoPigeonsText() {
        val main = openPigeons()
        assertTrue(cells(main).isEmpty())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.no_pigeons).visibility)
    }

    @Test
    fun toolbarSearchFiltersTheList() {
        dao().insertPigeon(pigeon(1, "EG-1", "blue"))
        dao().insertPigeon(pigeon(2, "EG-2", "red", father = "Old cock"))
        val main = openPigeons()
        // Submit is false, so filtering follows the typed text alone. The three queries show the
        // match ignores case and covers colour ("RED"), a free-text father ("old cock") and ring
        // ("eg-1").
        main.searchView.setQuery("RED", false)
        assertEquals(listOf("EG-2"), shownRings(main))
        main.searchView.setQuery("old cock", false)
        assertEquals(listOf("EG-2"), shownRings(main))
        main.searchView.setQuery("eg-1", false)
        assertEquals(listOf("EG-1"), shownRings(main))
    }

    @Test
    fun tappingAPigeonOpensItsDetailsSheet() {
        val photo = photoFile(7)
        dao().insertPigeon(pigeon(1, "EG-1", "blue"))
        // Father "id=1" refers to stored pigeon 1, and the sheet shows it as "Father: blue", that
        // pigeon's colour. Gender 1 shows as "Female", status 2 as "Sold", and state 2 gives the
        // cloud-done icon.
        dao().insertPigeon(Pigeon(7, "EG-7", 2021, photo.path, "racer", "red", "id=1", "Grey hen", "North loft", 1, 2, "fast", 2, 1))
        val main = openPigeons()
        tapPigeon(main, "EG-7")
        val sheet = main.pigeonsFrag.sheetBehavior
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        val text = main.findViewById<TextView>(R.id.sheet_description).text.toString()
        for (part in listOf("EG-7", "2021", "racer", "red", "Father: blue", "Mother: Grey hen", "North loft", "fast", "Female", "Sold"))
            assertTrue("$part in $text", text.contains(part))
        assertEquals(R.drawable.ic_action_cloud_done, shadowOf(main.findViewById<ImageView>(R.id.sheet_upload_state).drawable).createdFromResId)
        // The photo (a red JPEG) reaches the sheet through Glide.
        val image = main.findViewById<ImageView>(R.id.sheet_image)
        // Glide decodes off the main thread, so the test waits until a bitmap is in place.
        settle { image.drawable is BitmapDrawable }
        val pixel = (image.drawable as BitmapDrawable).bitmap.getPixel(5, 5)
        // Near-pure red with tolerances that leave room for JPEG compression.
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16)
    }

    @Test
    fun aRowAndTheSheetShowNoPhotoForAPigeonWithout() {
        dao().insertPigeon(pigeon(1, "EG-1", image = photoFile(1).path))
        dao().insertPigeon(pigeon(2, "EG-2"))
        val main = openPigeons()
        tapPigeon(main, "EG-1")
        val sheetImage = main.findViewById<ImageView>(R.id.sheet_image)
        settle { sheetImage.drawable is BitmapDrawable }
        // After back, one second of looper time lets the sheet's animation finish before the next
        // tap.
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tapPigeon(main, "EG-2")
        // Opening a pigeon without a photo must clear the bitmap the sheet showed before.
        assertNull(sheetImage.drawable)
        // the first row bound again, to the pigeon without a photo, as on scrolling
        val row = cell(main, "EG-1")
        val image = row.findViewById<ImageView>(R.id.list_item_image)
        settle { image.drawable is BitmapDrawable }
        val list = main.findViewById<RecyclerView>(R.id.list)
        // Rebinding the same holder to position 1 (EG-2) is what recycling does; EG-1's photo must
        // not stay on the reused view.
        list.adapter!!.bindViewHolder(list.getChildViewHolder(row), 1)
        settle()
        assertEquals("EG-2", row.findViewById<TextView>(R.id.no_image_text).text.toString())
        assertNull(image.drawable)
    }

    /** A small JPEG at the path the app uses for a pigeon's photo. */
    private fun photoFile(id: Int): File {
        // The same path pattern is asserted in the picker and pull tests: id 7 gives
        // files/Pigeons/IMG_7_.jpg.
        val file = File(app.filesDir, "Pigeons/IMG_${id}_.jpg")
        // Creates the Pigeons folder the first time; if it already exists, the false result is
        // ignored.
        file.parentFile!!.mkdirs()
        file.writeBytes(jpeg())
        return file
    }

    @Test
    fun addButtonOpensTheFormThatStoresANewPigeonAndRemembersTheLoft() {
        val main = openPigeons()
        main.findViewById<View>(R.id.fab_add_pigeon).performClick()
        val form = follow(main, PigeonActivity::class.java)
        fill(form, "EG-9", "2022", "racer", "blue")
        form.findViewById<TextInputEditText>(R.id.loft_owner_name).setText("North loft")
        save(form)
        // A valid save finishes the form.
        assertTrue(form.isFinishing)
        val stored = dao().getAll().single()
        assertEquals("EG-9", stored.ringId)
        assertEquals("North loft", stored.loftName)
        // Without sync turned on, a new pigeon is stored with state 0; with sync it later reaches
        // 2.
        assertEquals(0, stored.state)
        settle { shownRings(main) == listOf("EG-9") }
        assertEquals(listOf("EG-9"), shownRings(main))
        // A second add shows the loft typed in the last save already filled in.
        main.findViewById<View>(R.id.fab_add_pigeon).performClick()
        val next = follow(main, PigeonActivity::class.java)
        assertEquals("North loft", next.findViewById<TextInputEditText>(R.id.loft_owner_name).text.toString())
    }

    @Test
    fun emptyRequiredFieldsAreRefusedWithTheirMessage() {
        // Started directly with state 1 for a new pigeon; editing uses state 2 plus a pigeonID.
        val form = Robolectric.buildActivity(PigeonActivity::class.java, Intent(app, PigeonActivity::class.java).putExtra("state", 1)).setup().get()
        val message = app.getString(R.string.please_enter_value)
        // The ring stays filled; only these three fields are emptied, one per round.
        for (field in listOf(R.id.birth_year, R.id.pigeon_type, R.id.pigeon_color)) {
            // Refilled every round, so exactly one field is empty and the error seen belongs to
            // it.
            fill(form, "EG-1", "2020", "racer", "blue")
            form.findViewById<TextInputEditText>(field).setText("")
            save(form)
            assertEquals(message, form.findViewById<TextInputEditText>(field).error)
            assertTrue(dao().getAll().isEmpty())
        }
    }

    @Test
    fun sheetEditChangesThePigeonAndCollapsesTheSheet() {
        // Stored at version 3, so a saved edit must bring it to 4.
        dao().insertPigeon(pigeon(5, "EG-5", "blue", version = 3))
        val main = openPigeons()
        tapPigeon(main, "EG-5")
        main.findViewById<View>(R.id.sheet_edit).performClick()
        val form = follow(main, PigeonActivity::class.java)
        assertEquals("blue", form.findViewById<TextInputEditText>(R.id.pigeon_color).text.toString())
        form.findViewById<TextInputEditText>(R.id.pigeon_color).setText("chequer")
        save(form)
        val stored = dao().findPigeonById("5")!!
        assertEquals("chequer", stored.pigeonColor)
        assertEquals(4, stored.version)
        // Pops the intent that follow only peeked and returns RESULT_OK to MainActivity; that
        // result is what collapses the sheet.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_OK, null)
        settle()
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, main.pigeonsFrag.sheetBehavior.state)
    }

    @Test
    fun parentsAreChosenAsNewTextOrFromStoredPigeons() {
        dao().insertPigeon(pigeon(1, "EG-1", "mealy"))
        val form = Robolectric.buildActivity(PigeonActivity::class.java, Intent(app, PigeonActivity::class.java).putExtra("state", 1)).setup().get()
        fill(form, "EG-2", "2023", "racer", "blue")
        // The father is typed as new text and stored as that text ("Old cock").
        form.findViewById<View>(R.id.father_root).performClick()
        form.findViewById<View>(R.id.q_new).performClick()
        form.findViewById<TextInputEditText>(R.id.parent_text).setText("Old cock")
        form.findViewById<View>(R.id.n_save).performClick()
        // The mother is picked from the stored pigeons: the form shows the colour "mealy", and the
        // row stores the reference "id=1".
        form.findViewById<View>(R.id.mother_root).performClick()
        form.findViewById<View>(R.id.q_select).performClick()
        val choices = form.findViewById<RecyclerView>(R.id.s_list)
        // Zero specs are UNSPECIFIED, enough for the first cell to bind before it is tapped.
        choices.measure(0, 0); choices.layout(0, 0, 1080, 600)
        choices.getChildAt(0).findViewById<View>(R.id.pigeon_list_item).performClick()
        assertEquals("mealy", form.findViewById<TextView>(R.id.mother_description).text.toString())
        save(form)
        // Found by ring because the new row's id is assigned on insert.
        val stored = dao().findPigeonById(dao().getAll().first { it.ringId == "EG-2" }.id.toString())!!
        assertEquals("Old cock", stored.father)
        assertEquals("id=1", stored.mother)
    }

    @Test
    fun photoPickedThroughThePickerIsSavedUnderTheAppsFiles() {
        val picked = Uri.parse("content://media/external/images/media/42")
        // Gives the shadow content resolver bytes for the picked uri, so the form can read it as a
        // device gallery would.
        shadowOf(app.contentResolver).registerInputStream(picked, jpeg().inputStream())
        val form = Robolectric.buildActivity(PigeonActivity::class.java, Intent(app, PigeonActivity::class.java).putExtra("state", 1)).setup().get()
        fill(form, "EG-3", "2023", "racer", "blue")
        form.findViewById<View>(R.id.new_pigeon_photo).performClick()
        Host.idle()
        val picker = form.supportFragmentManager.findFragmentByTag("picker") as BSImagePicker
        // Expects the picker's root view to hold its tile grid as first child.
        val tiles = picker.requireView().let { (it as android.view.ViewGroup).getChildAt(0) as RecyclerView }
        tiles.measure(0, 0); tiles.layout(0, 0, 1080, 600)
        // The first tile opens a gallery request, checked below to be ACTION_GET_CONTENT.
        tiles.getChildAt(0).performClick()
        val gallery = shadowOf(form).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)
        // Returns the picked uri as the gallery result.
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(picked))
        Host.idle()
        save(form)
        val stored = dao().getAll().single()
        // The picked image is copied to the app's own photo path for the new id, not kept as the
        // content uri.
        assertEquals(File(app.filesDir, "Pigeons/IMG_${stored.id}_.jpg").path, stored.image)
        assertTrue(File(stored.image!!).length() > 0)
    }

    @Test
    fun sheetDeleteRemovesThePigeonAndItsPhoto() {
        val photo = photoFile(4)
        dao().insertPigeon(pigeon(4, "EG-4", image = photo.path))
        dao().insertPigeon(pigeon(6, "EG-6"))
        val main = openPigeons()
        tapPigeon(main, "EG-4")
        main.findViewById<View>(R.id.sheet_delete).performClick()
        confirm()
        // Deleting runs in the background after the confirmation, so the test waits for the row
        // count to drop.
        settle { dao().getAll().size == 1 }
        assertEquals(listOf(6), dao().getAll().map { it.id })
        assertTrue(!photo.exists())
        settle { shownRings(main) == listOf("EG-6") }
        assertEquals(listOf("EG-6"), shownRings(main))
    }

    @Test
    fun selectionModeDeletesTheCheckedPigeons() {
        for (i in 1..3) dao().insertPigeon(pigeon(i, "EG-$i"))
        val main = openPigeons()
        // A long press enters selection mode.
        cell(main, "EG-1").findViewById<View>(R.id.pigeon_list_item).performLongClick()
        settle()
        assertTrue(main.pigeonsFrag.isSelectionMode)
        // In selection mode both a tap on the row and a tap on its checkbox select, so EG-1 and
        // EG-3 are checked and the title counts 2.
        cell(main, "EG-1").findViewById<View>(R.id.pigeon_list_item).performClick()
        cell(main, "EG-3").findViewById<CheckBox>(R.id.checkbox).performClick()
        assertEquals("2 " + app.getString(R.string.pigeons_selected), main.title.toString())
        // Runs the toolbar's delete action directly; only EG-2 should remain.
        main.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.mainToolbar).menu.performIdentifierAction(R.id.action_selected_delete, 0)
        confirm()
        settle { dao().getAll().size == 1 }
        assertEquals(listOf(2), dao().getAll().map { it.id })
        assertTrue(!main.pigeonsFrag.isSelectionMode)
    }

    @Test
    fun familyTreeShowsParentsAndGrandparentsAndRecentresOnAnAncestor() {
        // Tree for EG-3: father F-1 (whose father is GF-4 by id and whose mother is the text "Old
        // hen") and mother M-2 (no parents). A text parent shows as itself; a missing one shows
        // not_found.
        dao().insertPigeon(pigeon(4, "GF-4"))
        dao().insertPigeon(pigeon(1, "F-1", father = "id=4", mother = "Old hen"))
        dao().insertPigeon(pigeon(2, "M-2"))
        dao().insertPigeon(pigeon(3, "EG-3", father = "id=1", mother = "id=2"))
        val main = openPigeons()
        tapPigeon(main, "EG-3")
        main.findViewById<View>(R.id.sheet_family).performClick()
        val tree = follow(main, FamilyActivity::class.java)
        fun ring(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
        assertEquals("F-1", ring(tree, R.id.f_ring))
        assertEquals("M-2", ring(tree, R.id.m_ring))
        assertEquals("GF-4", ring(tree, R.id.f_f_ring))
        assertEquals("Old hen", ring(tree, R.id.f_m_ring))
        assertEquals(app.getString(R.string.not_found), ring(tree, R.id.m_f_ring))
        // Tapping the father starts a new FamilyActivity centred on F-1, whose parents move into
        // the top slots.
        tree.findViewById<View>(R.id.f_root).performClick()
        val up = follow(tree, FamilyActivity::class.java)
        assertEquals("GF-4", ring(up, R.id.f_ring))
        assertEquals("Old hen", ring(up, R.id.m_ring))
    }

    private fun cloud(path: String): Map<String, Any?>? {
        // The read task completes on Host.idle; data is null when the document does not exist,
        // which the delete test relies on.
        val read = FirebaseFirestore.getInstance().document(path).get()
        Host.idle()
        return read.result.data
    }

    @Test
    fun withSyncOnNewAndEditedPigeonsAreUploaded() {
        val uid = signIn()
        val main = openPigeons()
        main.findViewById<View>(R.id.fab_add_pigeon).performClick()
        val form = follow(main, PigeonActivity::class.java)
        fill(form, "EG-9", "2022", "racer", "blue")
        save(form)
        val id = dao().getAll().single().id
        // The upload runs in the background; state 2 is reached only once it has been written to
        // the cloud.
        settle { dao().findPigeonById("$id")!!.state == 2 }
        assertEquals(2, dao().findPigeonById("$id")!!.state)
        assertEquals("EG-9", cloud("users/$uid/pigeons/$id")!!["ringId"])
        settle { shownRings(main) == listOf("EG-9") }
        tapPigeon(main, "EG-9")
        main.findViewById<View>(R.id.sheet_edit).performClick()
        val edit = follow(main, PigeonActivity::class.java)
        edit.findViewById<TextInputEditText>(R.id.pigeon_color).setText("red")
        save(edit)
        // Waits for both sides, since the cloud copy and the local state change at different
        // moments.
        settle { cloud("users/$uid/pigeons/$id")!!["pigeonColor"] == "red" && dao().findPigeonById("$id")!!.state == 2 }
        assertEquals(2, dao().findPigeonById("$id")!!.state)
        assertEquals("red", cloud("users/$uid/pigeons/$id")!!["pigeonColor"])
        // Version 1 on insert, then 2 after one edit; Firestore returns the number as a Long.
        assertEquals(2L, cloud("users/$uid/pigeons/$id")!!["version"])
    }

    @Test
    fun uploadedPhotoGoesToStorageWhileThePigeonKeepsItsLocalPath() {
        val uid = signIn()
        val photo = photoFile(8)
        // State 1 with a photo: opening the list is all that happens before the upload is awaited.
        dao().insertPigeon(pigeon(8, "EG-8", state = 1, image = photo.path))
        openPigeons()
        settle { dao().findPigeonById("8")!!.state == 2 }
        assertEquals(photo.path, dao().findPigeonById("8")!!.image)
        val stored = File(FirebaseStorage.getInstance().reference.child("users/$uid/pigeons/IMG_8_.jpg").let {
            // The download url resolves to a file path, so the uploaded bytes can be compared by
            // length.
            val url = it.downloadUrl; Host.idle(); url.result.path!! })
        assertEquals(photo.length(), stored.length())
        // The cloud document points at the Storage copy, while the local row keeps its own file
        // path.
        assertEquals(Uri.fromFile(stored).toString(), cloud("users/$uid/pigeons/8")!!["image"])
    }

    @Test
    fun pullToRefreshBringsCloudPigeonsDownAndDropsThoseGoneFromTheCloud() {
        val uid = signIn()
        // Sets up the pull: 21 exists only in the cloud and is added. 22 is newer in the cloud
        // (version 5 over 4), so the cloud copy wins. 23 exists only on the device with state 2
        // and is dropped. 24 has equal versions, so the local "grey" stays.
        val cloudPhoto = File.createTempFile("cloud", ".jpg").also { it.writeBytes(jpeg()) }
        FirebaseStorage.getInstance().reference.child("users/$uid/pigeons/IMG_22_.jpg").putFile(Uri.fromFile(cloudPhoto))
        val store = FirebaseFirestore.getInstance()
        fun doc(id: Int, color: String, version: Int, image: Any?) = store.document("users/$uid/pigeons/$id").set(mapOf(
            "ringId" to "EG-$id", "birthYear" to 2021, "image" to image, "pigeonType" to "racer", "pigeonColor" to color,
            "father" to null, "mother" to null, "loftName" to "home", "gender" to 1, "status" to 0, "notes" to "",
            "state" to 2, "version" to version))
        doc(21, "blue", 1, null)
        // The photo that arrives comes from Storage's IMG_22_.jpg and is saved under the app's
        // path, as checked below; it is not taken from this image string.
        doc(22, "red", 5, "file://cloud")
        dao().insertPigeon(pigeon(22, "EG-22", "grey", state = 2, version = 4))
        dao().insertPigeon(pigeon(23, "EG-23", state = 2))
        doc(24, "green", 1, null)
        dao().insertPigeon(pigeon(24, "EG-24", "grey", state = 2, version = 1))
        // Lets the seeded cloud writes finish before the screen opens.
        Host.idle()
        val main = openPigeons()
        pull(main.findViewById(R.id.swipe_refresh))
        settle { dao().getAll().map { it.id }.sorted() == listOf(21, 22, 24) }
        assertEquals(listOf(21, 22, 24), dao().getAll().map { it.id }.sorted())
        assertEquals("grey", dao().findPigeonById("24")!!.pigeonColor)
        assertEquals(2, dao().findPigeonById("21")!!.state)
        val updated = dao().findPigeonById("22")!!
        assertEquals("red", updated.pigeonColor)
        assertEquals(File(app.filesDir, "Pigeons/IMG_22_.jpg").path, updated.image)
        assertEquals(cloudPhoto.length(), File(updated.image!!).length())
    }

    /**
     * The keeper's pull: a drag down the list, released past the refresh distance. Robolectric runs
     * the spinner's animation without telling the view it ended, as a device does; that end is what
     * calls the refresh listener, so it is told here.
     */
    private fun pull(layout: SwipeRefreshLayout) {
        // All events share one down time, as a single gesture does.
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = layout.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 10f)
        // 25 moves in 60 px steps, from 60 to 1500, well past the refresh distance.
        for (y in 60..1500 step 60) touch(MotionEvent.ACTION_MOVE, y.toFloat())
        touch(MotionEvent.ACTION_UP, 1500f)
        // True as soon as a release past the distance has been taken as a pull.
        assertTrue(layout.isRefreshing)
        // The spinner is the layout's child that is not the list.
        val spinner = (0 until layout.childCount).map { layout.getChildAt(it) }.first { it !is RecyclerView }
        // getDeclaredMethod on View reaches the protected onAnimationEnd, and setAccessible lifts
        // the access check so it can be invoked.
        View::class.java.getDeclaredMethod("onAnimationEnd").also { it.isAccessible = true }.invoke(spinner)
        Host.idle()
    }

    @Test
    fun withSyncOnADeletedPigeonLeavesTheCloudThenTheDevice() {
        val uid = signIn()
        val photo = photoFile(8)
        dao().insertPigeon(pigeon(8, "EG-8", state = 2, image = photo.path))
        // The cloud copy is written from a Pigeon object rather than a map.
        FirebaseFirestore.getInstance().document("users/$uid/pigeons/8").set(pigeon(8, "EG-8", state = 2))
        val cloudImage = FirebaseStorage.getInstance().reference.child("users/$uid/pigeons/IMG_8_.jpg")
        cloudImage.putFile(Uri.fromFile(photo))
        val main = openPigeons()
        tapPigeon(main, "EG-8")
        main.findViewById<View>(R.id.sheet_delete).performClick()
        confirm()
        // An empty sync queue means the pending delete has been carried out in the cloud.
        settle { dao().getPigeonsToSync().isEmpty() }
        assertTrue(dao().getPigeonsToSync().isEmpty())
        assertNull(cloud("users/$uid/pigeons/8"))
        assertTrue(!photo.exists())
        val image = cloudImage.downloadUrl
        Host.idle()
        // The download url fails once the Storage photo is gone.
        assertTrue(!image.isSuccessful)
        assertEquals(emptyList<String>(), shownRings(main))
    }

    @Test
    fun startUpCleanUpKeepsPigeonPhotosAndDropsOrphans() {
        val photo = photoFile(7)
        val orphan = photoFile(99)
        dao().insertPigeon(pigeon(7, "EG-7", image = photo.path))
        // Only the launch, without opening the pigeon list, is needed for the clean-up to run.
        Host.start()
        settle { !orphan.exists() }
        assertTrue(!orphan.exists())
        // IMG_7_.jpg belongs to stored pigeon 7 and stays; IMG_99_.jpg has no row and is removed.
        assertTrue(photo.exists())
    }

    @Test
    fun theParentPickersCellBoundToAnotherPigeonShowsThatPigeonsPhotoAndBand() {
        dao().insertPigeon(pigeon(1, "EG-1", image = photoFile(1).path))
        // Gender 2 and no photo, so the rebound cell must drop EG-1's photo and show EG-2's band
        // in its own colour.
        dao().insertPigeon(Pigeon(2, "EG-2", 2021, null, "racer", "blue", null, null, "home", 2, 0, "", 0, 1))
        val form = Robolectric.buildActivity(PigeonActivity::class.java, Intent(app, PigeonActivity::class.java).putExtra("state", 1)).setup().get()
        form.findViewById<View>(R.id.father_root).performClick()
        form.findViewById<View>(R.id.q_select).performClick()
        val choices = form.findViewById<RecyclerView>(R.id.s_list)
        // Exact specs give the cells real width here, unlike the zero specs used in the
        // parent-choice test above.
        choices.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        choices.layout(0, 0, 1080, 600)
        val cell = choices.getChildAt(0)
        val image = cell.findViewById<ImageView>(R.id.list_item_image)
        settle { image.drawable is BitmapDrawable }
        // the first cell bound again, to the pigeon of unknown sex without a photo, as on scrolling
        choices.adapter!!.bindViewHolder(choices.getChildViewHolder(cell), 1)
        settle()
        val band = cell.findViewById<TextView>(R.id.no_image_text)
        assertEquals("EG-2", band.text.toString())
        assertNull(image.drawable)
        assertEquals(Color.parseColor("#9E9E9E"), (band.background as ColorDrawable).color)
    }

    @Test
    fun aPhotoPickedWhileEditingButNotSavedLeavesTheStoredPhoto() {
        val photo = photoFile(5)
        // The stored photo's bytes, kept to compare after the form closes.
        val kept = photo.readBytes()
        dao().insertPigeon(pigeon(5, "EG-5", image = photo.path))
        val picked = Uri.parse("content://media/external/images/media/42")
        shadowOf(app.contentResolver).registerInputStream(picked, jpeg().inputStream())
        // State 2 with pigeonID "5" opens the form to edit pigeon 5.
        val form = Robolectric.buildActivity(PigeonActivity::class.java, Intent(app, PigeonActivity::class.java)
            .putExtra("state", 2).putExtra("pigeonID", "5")).setup()
        // Calls the picker callback directly, skipping the picker sheet.
        form.get().onSingleImageSelected(picked, null)
        // Torn down without saving, so neither the stored photo's bytes nor its path may change.
        form.pause().stop().destroy()
        assertTrue(photo.readBytes().contentEquals(kept))
        assertEquals(photo.path, dao().findPigeonById("5")!!.image)
    }
}
