/*
 * Creates or edits one breeding-pair record and writes it to the database through pairDao.
 * onCreate uses the "state" extra to pick the mode. Mode 2 loads the stored pair and fills the
 * form through bindPair. Any other value starts a new pair with a generated id and with dates
 * derived from preference offsets. While the screen is open, the user picks a photo, which
 * onSingleImageSelected writes to a working file in the cache, and sets each parent in a bottom
 * sheet, where either the typed text or a tapped PigeonAdapter cell fills fatherId or motherId.
 * The save button checks the required fields and calls savePair, which builds the Pair, inserts or
 * updates it, copies the photo, sets saved and finishes; onDestroy then uses saved and noPhoto to
 * decide whether to delete the working file.
 */
package com.torsatra.pigeons

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.asksira.bsimagepicker.BSImagePicker
import com.asksira.bsimagepicker.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.franmontiel.localechanger.LocaleChanger
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import es.dmoral.toasty.Toasty
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.Random

/**
 * The activity is also the picker's result listener and its thumbnail loader, so BSImagePicker
 * calls back into onSingleImageSelected and loadImage.
 */
class PairActivity : AppCompatActivity(), BSImagePicker.OnSingleImageSelectedListener, BSImagePicker.ImageLoaderDelegate {

    /**
     * 1 for a new pair and 2 for an edit, fixed in onCreate; savePair inserts when it is 1 and
     * updates otherwise.
     */
    private var mode: Int = 0
    /**
     * The date the user chose; its millis are the only date savePair stores, and the other three
     * calendars are derived from it.
     */
    private lateinit var addedCalendar: Calendar
    /**
     * Derived dates: added plus the "notify_..._after" preference days (defaults 4, 16 and 26).
     * onCreate, the date listener and bindPair recompute them for display only.
     */
    private lateinit var activatedCalendar: Calendar
    private lateinit var hatchedCalendar: Calendar
    private lateinit var wearingRingCalendar: Calendar
    /**
     * Holds the three day offsets, the "loft_name" default and the "sync_state" flag that savePair
     * turns into needSync.
     */
    private lateinit var pref: SharedPreferences
    private lateinit var pairDao: PairDao
    private lateinit var pigeonDao: PigeonDao
    /**
     * Null for a new pair; in edit mode savePair takes its id, image, alarm flags and version from
     * here.
     */
    private var pair: Pair? = null
    /**
     * Assigned later in onCreate than the click listener that passes it to DatePickerDialog; that
     * works because the lambda reads the field only when tapped.
     */
    private lateinit var addedSetListener: DatePickerDialog.OnDateSetListener
    /**
     * Absolute path of the working photo in the cache, set by createImageFile.
     */
    private var photoPath: String? = null
    /**
     * In edit mode it is parsed from the "pairID" extra; otherwise it is generated. It names the
     * photo file, and savePair uses it as the record id only when pair is null.
     */
    private var pairId: Int = 0
    /**
     * Set by savePair just before finish so that onDestroy keeps the working photo.
     */
    private var saved = false
    /**
     * Stays true until onSingleImageSelected finishes writing a picked photo; savePair then keeps
     * the old image path instead of copying a new file.
     */
    private var noPhoto = true
    /**
     * Controls the parent-picking sheet; its collapsed or expanded state drives onBackPressed and
     * the FAB shrinking.
     */
    private lateinit var sheetBehavior: BottomSheetBehavior<View>
    /**
     * Says which parent the open sheet edits; the father or mother row sets it, and both n_save
     * and the pigeon grid read it.
     */
    private var parentType = ParentType.FATHER
    /**
     * A parent is empty when unset, the typed text for a new parent, or "id=" plus a stored
     * pigeon's id; savePair stores this string as it is.
     */
    private var fatherId = ""
    private var motherId = ""

    enum class ParentType {
        FATHER, MOTHER
    }

    /**
     * Takes the base context's configuration, which attachBaseContext has passed through
     * LocaleChanger, and copies only uiMode from the requested override. That keeps the chosen
     * locale while the night-mode setting still applies.
     */
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {

        if (overrideConfiguration != null) {
            val uiMode = overrideConfiguration.uiMode
            overrideConfiguration.setTo(baseContext.resources.configuration)
            overrideConfiguration.uiMode = uiMode
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(base))
    }

    /**
     * Back steps through the sheet before leaving. A collapsed sheet leaves the screen, the
     * new-parent or select panel returns to the question panel, and an expanded sheet collapses.
     * Any other sheet state, such as dragging, leaves the screen.
     */
    override fun onBackPressed() {
        if (sheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
            super.onBackPressed()
            return
        }
        if (findViewById<ViewGroup>(ViewIds.new_root).visibility == View.VISIBLE) {
            findViewById<ViewGroup>(ViewIds.new_root).visibility = View.GONE
            findViewById<ViewGroup>(ViewIds.question_root).visibility = View.VISIBLE
            return
        }

        if (findViewById<ViewGroup>(ViewIds.select_root).visibility == View.VISIBLE) {
            findViewById<ViewGroup>(ViewIds.select_root).visibility = View.GONE
            findViewById<ViewGroup>(ViewIds.question_root).visibility = View.VISIBLE
            return
        }

        if (sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED)
            sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        else
            super.onBackPressed()
    }

    /**
     * Sets up the calendars, preferences and DAOs, picks new or edit mode, then wires every
     * listener. addedSetListener is assigned last, before the sheet callback.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pair)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.pair_toolbar))

        addedCalendar = Calendar.getInstance()
        activatedCalendar = Calendar.getInstance()
        hatchedCalendar = Calendar.getInstance()
        wearingRingCalendar = Calendar.getInstance()
        pref = PreferenceManager.getDefaultSharedPreferences(this)
        pairDao = MyLoftDatabase.getInstance(this).pairDao()
        pigeonDao = MyLoftDatabase.getInstance(this).pigeonDao()

        // The sheet starts collapsed, so the first back press leaves the screen until a parent row
        // opens the sheet.
        sheetBehavior = BottomSheetBehavior.from<View>(findViewById(ViewIds.sheet_parent))
        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

        // The "state" extra defaults to 1, so only an explicit 2 opens edit mode. That mode needs
        // the "pairID" string extra and a pair with that id, since both the extra and the lookup
        // are dereferenced with !!.
        if (intent.getIntExtra("state", 1) == 2) {
            mode = 2
            title = ""
            pairId = intent.getStringExtra("pairID")!!.toInt()
            pair = pairDao.findPairById(intent.getStringExtra("pairID")!!)
            bindPair(pair!!)
        } else {
            mode = 1
            title = ""
            // Minute and second are not zero-padded and the random part is 0 to 98, so the length
            // varies: minute 7, second 5, millis ending in 93 and random 41 give "759341", which
            // becomes 759341.
            val cal = Calendar.getInstance()
            // New id: minute, second, last two digits of the current time and a random number
            pairId = (cal.get(Calendar.MINUTE).toString() + cal.get(Calendar.SECOND).toString() + System.currentTimeMillis().toString().substring(System.currentTimeMillis().toString().length - 2)
                    + Random().nextInt(99).toString()).toInt()
            // A new pair's derived dates count from now using the preference offsets, so with the
            // defaults the hatched line shows the date 16 days ahead.
            activatedCalendar.add(Calendar.DAY_OF_MONTH, pref.getInt("notify_activated_after", 4))
            hatchedCalendar.add(Calendar.DAY_OF_MONTH, pref.getInt("notify_hatched_after", 16))
            wearingRingCalendar.add(Calendar.DAY_OF_MONTH, pref.getInt("notify_wear_ring_after", 26))
            // Each line shows day/month/year; Calendar.MONTH counts from 0, hence the +1.
            findViewById<TextView>(ViewIds.date_of_added).text =
                getString(R.string.btn_date_of_added) + "   " + addedCalendar.get(Calendar.DAY_OF_MONTH) + "/" + (addedCalendar.get(Calendar.MONTH) + 1) + "/" + addedCalendar.get(Calendar.YEAR)
            findViewById<TextView>(ViewIds.date_of_activated).text =
                getString(R.string.btn_date_of_activated) + "   " + activatedCalendar.get(Calendar.DAY_OF_MONTH) + "/" + (activatedCalendar.get(Calendar.MONTH) + 1) + "/" + activatedCalendar.get(Calendar.YEAR)
            findViewById<TextView>(ViewIds.date_of_hatched).text =
                getString(R.string.btn_date_of_hatched) + "   " + hatchedCalendar.get(Calendar.DAY_OF_MONTH) + "/" + (hatchedCalendar.get(Calendar.MONTH) + 1) + "/" + hatchedCalendar.get(Calendar.YEAR)
            findViewById<TextView>(ViewIds.date_of_wearing_ring).text =
                getString(R.string.btn_date_of_wearing_ring) + "   " + wearingRingCalendar.get(Calendar.DAY_OF_MONTH) + "/" + (wearingRingCalendar.get(Calendar.MONTH) + 1) + "/" + wearingRingCalendar.get(Calendar.YEAR)
            // The notification section is hidden for a pair that has not been saved yet.
            findViewById<TextView>(ViewIds.notify_text).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.notify_data).visibility = View.GONE
            // Prefills the owner name that savePair last stored under "loft_name".
            findViewById<TextInputEditText>(ViewIds.loft_owner_name).setText(pref.getString("loft_name", ""))
        }

        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // The "focus" extra jumps straight to an egg count: 1 selects the activated eggs field and
        // 2 the hatched eggs field, and the keyboard is forced open. Other values leave the focus
        // alone.
        when (intent.getIntExtra("focus", 0)) {
            1 -> {
                findViewById<TextInputEditText>(ViewIds.activated_eggs).requestFocus()
                findViewById<TextInputEditText>(ViewIds.activated_eggs).selectAll()
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            }
            2 -> {
                findViewById<TextInputEditText>(ViewIds.hatched_eggs).requestFocus()
                findViewById<TextInputEditText>(ViewIds.hatched_eggs).selectAll()
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            }
        }

        // Opens the picker on the currently chosen added date; the result goes to
        // addedSetListener.
        findViewById<RelativeLayout>(ViewIds.edit_date_of_added).setOnClickListener {
            DatePickerDialog(
                this@PairActivity,
                addedSetListener,
                addedCalendar.get(Calendar.YEAR),
                addedCalendar.get(Calendar.MONTH),
                addedCalendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        // Checks the fields in order and stops at the first empty one, so only one error shows at
        // a time. The incubation nest number and pair type are required only while the incubation
        // panel is visible, meaning "incubate for" or "incubate at" is selected.
        findViewById<ExtendedFloatingActionButton>(ViewIds.fab_save).setOnClickListener {
            if (findViewById<TextInputEditText>(ViewIds.nest_no).text.toString().isEmpty()) {
                findViewById<EditText>(ViewIds.nest_no).error = getString(R.string.please_enter_value)
                return@setOnClickListener
            }
            if (findViewById<TextInputEditText>(ViewIds.pair_type).text.toString().isEmpty()) {
                findViewById<EditText>(ViewIds.pair_type).error = getString(R.string.please_enter_value)
                return@setOnClickListener
            }
            if (findViewById<LinearLayout>(ViewIds.incubation).visibility == View.VISIBLE
                && findViewById<TextInputEditText>(ViewIds.incubation_nest_no).text.toString().isEmpty()
            ) {
                findViewById<EditText>(ViewIds.incubation_nest_no).error = getString(R.string.please_enter_value)
                return@setOnClickListener
            }
            if (findViewById<LinearLayout>(ViewIds.incubation).visibility == View.VISIBLE
                && findViewById<TextInputEditText>(ViewIds.incubation_pair_type).text.toString().isEmpty()
            ) {
                findViewById<EditText>(ViewIds.incubation_pair_type).error = getString(R.string.please_enter_value)
                return@setOnClickListener
            }

            savePair()
        }

        findViewById<ImageView>(ViewIds.new_pair_photo).setOnClickListener {
            showImagePicker()
        }

        // The three buttons are kept exclusive by hand: the tapped one is checked, so the other
        // two get false. "Basic" hides the incubation panel, and the other two show it with their
        // own title.
        findViewById<RadioButton>(ViewIds.basic).setOnClickListener {
            findViewById<RadioButton>(ViewIds.incubate_for).isChecked = !findViewById<RadioButton>(ViewIds.basic).isChecked
            findViewById<RadioButton>(ViewIds.incubate_at).isChecked = !findViewById<RadioButton>(ViewIds.basic).isChecked
            findViewById<LinearLayout>(ViewIds.incubation).visibility = View.GONE
        }
        findViewById<RadioButton>(ViewIds.incubate_for).setOnClickListener {
            findViewById<RadioButton>(ViewIds.basic).isChecked = !findViewById<RadioButton>(ViewIds.incubate_for).isChecked
            findViewById<RadioButton>(ViewIds.incubate_at).isChecked = !findViewById<RadioButton>(ViewIds.incubate_for).isChecked
            findViewById<LinearLayout>(ViewIds.incubation).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.incubation_title).text = getString(R.string.incubate_for_title)
        }
        findViewById<RadioButton>(ViewIds.incubate_at).setOnClickListener {
            findViewById<RadioButton>(ViewIds.basic).isChecked = !findViewById<RadioButton>(ViewIds.incubate_at).isChecked
            findViewById<RadioButton>(ViewIds.incubate_for).isChecked = !findViewById<RadioButton>(ViewIds.incubate_at).isChecked
            findViewById<LinearLayout>(ViewIds.incubation).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.incubation_title).text = getString(R.string.incubate_at_title)
        }

        // Both parent rows store which parent is being edited before opening the sheet, since
        // every later handler reads parentType.
        findViewById<ConstraintLayout>(ViewIds.father_root).setOnClickListener {
            parentType = ParentType.FATHER
            showParentQuestion()
        }

        findViewById<ConstraintLayout>(ViewIds.mother_root).setOnClickListener {
            parentType = ParentType.MOTHER
            showParentQuestion()
        }

        // Takes the date from the picker, then rebuilds each derived calendar from a fresh copy of
        // the added date. Each offset therefore counts from the new date and never adds onto an
        // earlier result. For example, choosing day 28 of a 30-day month with the default 4 gives
        // activated on day 2 of the next month.
        addedSetListener = DatePickerDialog.OnDateSetListener { datePicker, _, _, _ ->
            addedCalendar.set(Calendar.YEAR, datePicker.year)
            addedCalendar.set(Calendar.MONTH, datePicker.month)
            addedCalendar.set(Calendar.DAY_OF_MONTH, datePicker.dayOfMonth)

            val addedText = getString(R.string.btn_date_of_added) + "   " + addedCalendar.get(Calendar.DAY_OF_MONTH) + "/" + (addedCalendar.get(Calendar.MONTH) + 1) + "/" + addedCalendar.get(
                Calendar.YEAR
            )
            findViewById<TextView>(ViewIds.date_of_added).text = addedText

            // A new Calendar is used because adding to addedCalendar itself would move the stored
            // date.
            val activated = Calendar.getInstance()
            activated.time = addedCalendar.time
            activated.add(Calendar.DAY_OF_MONTH, pref.getInt("notify_activated_after", 4))
            activatedCalendar = activated
            val activatedText = getString(R.string.btn_date_of_activated) + "   " + activatedCalendar.get(Calendar.DAY_OF_MONTH) + "/" + (activatedCalendar.get(Calendar.MONTH) + 1) + "/" + activatedCalendar.get(
                Calendar.YEAR
            )
            findViewById<TextView>(ViewIds.date_of_activated).text = activatedText

            val hatched = Calendar.getInstance()
            hatched.time = addedCalendar.time
            hatched.add(Calendar.DAY_OF_MONTH, pref.getInt("notify_hatched_after", 16))
            hatchedCalendar = hatched
            val hatchedText = getString(R.string.btn_date_of_hatched) + "   " + hatchedCalendar.get(Calendar.DAY_OF_MONTH) + "/" + (hatchedCalendar.get(Calendar.MONTH) + 1) + "/" + hatchedCalendar.get(
                Calendar.YEAR
            )
            findViewById<TextView>(ViewIds.date_of_hatched).text = hatchedText

            val wearingRing = Calendar.getInstance()
            wearingRing.time = addedCalendar.time
            wearingRing.add(Calendar.DAY_OF_MONTH, pref.getInt("notify_wear_ring_after", 26))
            wearingRingCalendar = wearingRing
            val wearingRingText = getString(R.string.btn_date_of_wearing_ring) + "   " + wearingRingCalendar.get(Calendar.DAY_OF_MONTH) + "/" + (wearingRingCalendar.get(Calendar.MONTH) + 1) + "/" + wearingRingCalendar.get(
                Calendar.YEAR
            )
            findViewById<TextView>(ViewIds.date_of_wearing_ring).text = wearingRingText
        }

        // Shrinks the save FAB whenever the sheet collapses; showParentQuestion extends it again
        // when the sheet opens.
        sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // React to state change
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    findViewById<ExtendedFloatingActionButton>(ViewIds.fab_save).shrink()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
    }

    override fun onDestroy() {
        // The working photo file exists only once onSingleImageSelected has written it, which
        // clears noPhoto. savePair copies it to the pair's own file and sets saved before finish;
        // an abandoned pick loses its working file and leaves the pair's stored photo as it was.
        if (!saved && !noPhoto) {
            File(photoPath).delete()
        }
        super.onDestroy()
    }

    /**
     * Builds a three-column picker with 2dp spacing and a 360dp peek height. A chosen image comes
     * back through onSingleImageSelected, and the grid thumbnails are drawn by loadImage.
     */
    private fun showImagePicker() {
        val builder = BSImagePicker.Builder("com.example.pigeons.fileprovider")
        builder.setSpanCount(3)
        builder.setGridSpacing(Utils.dp2px(2))
        builder.setPeekHeight(Utils.dp2px(360))
        val picker = builder.build()
        picker.show(supportFragmentManager, "picker")
    }

    /**
     * Opens the sheet on the question panel with the text field cleared. On each call it sets the
     * three button listeners again, and each new listener replaces the previous one.
     */
    private fun showParentQuestion() {
        hideKeyboard(this)
        findViewById<ExtendedFloatingActionButton>(ViewIds.fab_save).extend()
        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        findViewById<ViewGroup>(ViewIds.select_root).visibility = View.GONE
        findViewById<ViewGroup>(ViewIds.new_root).visibility = View.GONE
        findViewById<ViewGroup>(ViewIds.question_root).visibility = View.VISIBLE
        findViewById<TextInputEditText>(ViewIds.parent_text).setText("")
        findViewById<Button>(ViewIds.q_new).setOnClickListener {
            findViewById<ViewGroup>(ViewIds.question_root).visibility = View.GONE
            findViewById<ViewGroup>(ViewIds.new_root).visibility = View.VISIBLE
        }
        // Selecting fills a three-column grid with every stored pigeon, or shows the no-pigeons
        // text when there are none. A tap on a cell is handled in PigeonViewHolder.
        findViewById<Button>(ViewIds.q_select).setOnClickListener {
            findViewById<ViewGroup>(ViewIds.question_root).visibility = View.GONE
            findViewById<ViewGroup>(ViewIds.select_root).visibility = View.VISIBLE
            if (pigeonDao.getAll().isNotEmpty()) {
                findViewById<TextView>(ViewIds.no_pigeons).visibility = View.GONE
                findViewById<RecyclerView>(ViewIds.s_list).layoutManager = GridLayoutManager(this, 3)
                findViewById<RecyclerView>(ViewIds.s_list).adapter = PigeonAdapter(ArrayList(pigeonDao.getAll()), this)
            } else {
                findViewById<TextView>(ViewIds.no_pigeons).visibility = View.VISIBLE
                findViewById<RecyclerView>(ViewIds.s_list).visibility = View.GONE
            }
        }

        // The typed text is stored without the "id=" prefix, so bindPair later shows it as free
        // text. The parent image is hidden because no stored pigeon is linked.
        findViewById<Button>(ViewIds.n_save).setOnClickListener {
            if (parentType == ParentType.FATHER) {
                fatherId = findViewById<TextInputEditText>(ViewIds.parent_text).text.toString()
                findViewById<TextView>(ViewIds.father_description).text = findViewById<TextInputEditText>(ViewIds.parent_text).text.toString()
                findViewById<ImageView>(ViewIds.father_image).visibility = View.GONE
            } else {
                motherId = findViewById<TextInputEditText>(ViewIds.parent_text).text.toString()
                findViewById<TextView>(ViewIds.mother_description).text = findViewById<TextInputEditText>(ViewIds.parent_text).text.toString()
                findViewById<ImageView>(ViewIds.mother_image).visibility = View.GONE
            }
            sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * Builds the Pair from the form and the shared fields, writes it, remembers the owner name and
     * finishes with RESULT_OK. The local pairId prefers the stored pair's id over the field.
     */
    private fun savePair() {
        val pairId = pair?.id ?: pairId
        // With no new photo written, an edit keeps the old image path and a new pair has no image.
        // A new photo replaces the pair's own file only now, on saving.
        val photo = if (noPhoto) {
            pair?.image
        } else {
            // Copies the working file into filesDir/Pairs under the same name, overwriting any
            // earlier copy, and stores the copy's path; Kotlin's copyTo creates the directory when
            // needed.
            File(photoPath!!).let { it.copyTo(File("$filesDir/Pairs", it.name), true) }.path
        }
        // Alarm flags are not on this form, so an edit carries them over and a new pair starts
        // with all three false.
        val activeAlarm = pair?.activeAlarm ?: false
        val hatchedAlarm = pair?.hatchedAlarm ?: false
        val wearingRingAlarm = pair?.wearingRingAlarm ?: false

        // Stored as 0 for basic, 1 for incubate-for and 2 for incubate-at; bindPair maps the same
        // numbers back to the buttons.
        val incubationState = when {
            findViewById<RadioButton>(ViewIds.basic).isChecked -> 0
            findViewById<RadioButton>(ViewIds.incubate_for).isChecked -> 1
            findViewById<RadioButton>(ViewIds.incubate_at).isChecked -> 2
            else -> 0
        }
        // The check on the save button has already made sure nest_no is not empty, so the 0 branch
        // is reached only if savePair is called some other way.
        val nestNo = if (findViewById<TextInputEditText>(ViewIds.nest_no).text.toString() == "") 0
        else findViewById<TextInputEditText>(ViewIds.nest_no).text.toString().toInt()
        val type = findViewById<TextInputEditText>(ViewIds.pair_type).text.toString()
        val loftOwnerName = findViewById<TextInputEditText>(ViewIds.loft_owner_name).text.toString()
        val addedDate = addedCalendar.timeInMillis
        // An empty egg count is stored as null rather than 0, so bindPair shows the field empty
        // again.
        val activatedEggs = if (findViewById<TextInputEditText>(ViewIds.activated_eggs).text.toString().isEmpty()) null
        else findViewById<TextInputEditText>(ViewIds.activated_eggs).text.toString().toInt()
        val hatchedEggs = if (findViewById<TextInputEditText>(ViewIds.hatched_eggs).text.toString().isEmpty()) null
        else findViewById<TextInputEditText>(ViewIds.hatched_eggs).text.toString().toInt()
        val notes = findViewById<TextInputEditText>(ViewIds.notes).text.toString()
        val needSync = if (pref.getBoolean("sync_state", false)) 1 else 0
        // A new pair starts at version 1; an edit reads the stored version, and the update branch
        // increments it.
        val version = pair?.version ?: 1

        val pairToSave = Pair(pairId, photo, activeAlarm, hatchedAlarm, wearingRingAlarm,
            incubationState, null, nestNo, type, fatherId, motherId,
            loftOwnerName, addedDate, activatedEggs, hatchedEggs, notes, needSync, version)

        // Only an incubating pair gets incubationData: a JSON object with the keys nestNo,
        // pairType, father and mother, which bindPair reads back by the same keys.
        if (pairToSave.incubationState != 0) {
            val data = HashMap<String, String>(4)
            data["nestNo"] = findViewById<TextInputEditText>(ViewIds.incubation_nest_no).text.toString()
            data["pairType"] = findViewById<TextInputEditText>(ViewIds.incubation_pair_type).text.toString()
            data["father"] = findViewById<TextInputEditText>(ViewIds.incubation_father_color).text.toString()
            data["mother"] = findViewById<TextInputEditText>(ViewIds.incubation_mother_color).text.toString()
            pairToSave.incubationData = Gson().toJson(data, Map::class.java)
        }

        // An insert also logs an "add_pair" analytics event with an empty bundle. An update raises
        // the version by one, so a stored version 3 is written as 4.
        if (mode == 1) {
            pairDao.insertPair(pairToSave)
            Toasty.success(this, getString(R.string.saved_success), Toast.LENGTH_SHORT).show()
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            firebaseAnalytics.logEvent("add_pair", Bundle())
        } else {
            pairToSave.version++
            pairDao.updatePair(pairToSave)
            Toasty.success(this, getString(R.string.updated_success), Toast.LENGTH_SHORT).show()
        }

        // Set before finish so that onDestroy does not delete the working file.
        saved = true
        // Only a non-empty name replaces the saved default, so clearing the field keeps the
        // previous "loft_name".
        if (findViewById<TextInputEditText>(ViewIds.loft_owner_name).text!!.isNotEmpty()) {
            pref.edit().putString("loft_name", findViewById<TextInputEditText>(ViewIds.loft_owner_name).text.toString()).apply()
        }
        setResult(Activity.RESULT_OK, null)
        finish()
    }

    /**
     * The working file for a picked photo, in the cache, so the pair's stored photo stays until
     * savePair copies this one over it under the same name. The name depends only on pairId, so
     * every photo picked for the same pair targets the same file. createNewFile leaves an existing
     * file in place and returns false, and the later write overwrites it.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // With pairId 759341 the name is "IMG_759341_.jpg" in cacheDir/Pairs, and savePair later
        // copies it under that same name into filesDir/Pairs.
        val imageFileName = "IMG_" + pairId + "_.jpg"
        val storageDir = File("$cacheDir/Pairs")
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        val image = File(storageDir, imageFileName)
        image.createNewFile()
        photoPath = image.absolutePath
        return image
    }

    /**
     * Fills every form field from a stored pair and restores fatherId and motherId, so saving
     * again without touching the parents keeps them.
     */
    @SuppressLint("SetTextI18n")
    private fun bindPair(pair: Pair) {
        // The signature is the file's modification time. A photo replaced under the same path by
        // savePair then loads fresh and not from Glide's cache.
        if (pair.image != null) {
            Glide.with(this)
                .load(pair.image)
                .apply(
                    RequestOptions()
                        .signature(ObjectKey(File(pair.image!!).lastModified()))
                )
                .into(findViewById<ImageView>(ViewIds.new_pair_photo))
        }
        // All three buttons are cleared first; a state outside 0 to 2 leaves none of them checked.
        findViewById<RadioButton>(ViewIds.basic).isChecked = false
        findViewById<RadioButton>(ViewIds.incubate_for).isChecked = false
        findViewById<RadioButton>(ViewIds.incubate_at).isChecked = false
        when (pair.incubationState) {
            0 -> {
                findViewById<RadioButton>(ViewIds.basic).isChecked = true
            }
            1 -> {
                findViewById<RadioButton>(ViewIds.incubate_for).isChecked = true
            }
            2 -> {
                findViewById<RadioButton>(ViewIds.incubate_at).isChecked = true
            }
        }
        findViewById<TextInputEditText>(ViewIds.nest_no).setText(pair.nestNo.toString())
        findViewById<TextInputEditText>(ViewIds.pair_type).setText(pair.pairType)
        // An empty father shows nothing. A value containing "id=" is looked up with the first
        // three characters cut off, so "id=42" looks up "42". A pigeon that is found shows its
        // colour and photo; one that is missing shows "42" with no image. Any other value is shown
        // as typed.
        if (pair.father.isNotEmpty()) {
            // "id=" marks a parent picked from the stored pigeons
            if (pair.father.contains("id=")) {
                val pigeon = pigeonDao.findPigeonById(pair.father.substring(3))
                if (pigeon != null) {
                    findViewById<TextView>(ViewIds.father_description).text = pigeon.pigeonColor
                    if (pigeon.image != null) {
                        Glide.with(this).load(pigeon.image).apply(
                            RequestOptions().signature(
                                ObjectKey(
                                    File(
                                        pigeon.image!!
                                    ).lastModified()
                                )
                            )
                        ).placeholder(R.mipmap.ic_launcher).into(findViewById<ImageView>(ViewIds.father_image))
                    } else {
                        findViewById<ImageView>(ViewIds.father_image).visibility =
                            View.GONE
                    }
                } else {
                    findViewById<ImageView>(ViewIds.father_image).visibility =
                        View.GONE
                    findViewById<TextView>(ViewIds.father_description).text = pair.father.substring(3)
                }
            } else {
                findViewById<ImageView>(ViewIds.father_image).visibility = View.GONE
                findViewById<TextView>(ViewIds.father_description).text = pair.father
            }
            fatherId = pair.father
        }
        // Same three cases as the father: empty, "id=" linked to a stored pigeon, or free text.
        if (pair.mother.isNotEmpty()) {
            if (pair.mother.contains("id=")) {
                val pigeon = pigeonDao.findPigeonById(pair.mother.substring(3))
                if (pigeon != null) {
                    findViewById<TextView>(ViewIds.mother_description).text = pigeon.pigeonColor
                    if (pigeon.image != null) {
                        Glide.with(this).load(pigeon.image).apply(
                            RequestOptions().signature(
                                ObjectKey(
                                    File(
                                        pigeon.image!!
                                    ).lastModified()
                                )
                            )
                        ).placeholder(R.mipmap.ic_launcher).into(findViewById<ImageView>(ViewIds.mother_image))
                    } else {
                        findViewById<ImageView>(ViewIds.mother_image).visibility =
                            View.GONE
                    }
                } else {
                    findViewById<ImageView>(ViewIds.mother_image).visibility =
                        View.GONE
                    findViewById<TextView>(ViewIds.mother_description).text = pair.mother.substring(3)
                }
            } else {
                findViewById<ImageView>(ViewIds.mother_image).visibility = View.GONE
                findViewById<TextView>(ViewIds.mother_description).text = pair.mother
            }
            motherId = pair.mother
        }
        // Shows the incubation panel and fills it from the JSON written by savePair; a state other
        // than 1 or 2 gets an empty title.
        if (pair.incubationState != 0) {
            findViewById<LinearLayout>(ViewIds.incubation).visibility = View.VISIBLE
            val data = Gson().fromJson(pair.incubationData, HashMap::class.java) as HashMap<String, String>
            findViewById<TextView>(ViewIds.incubation_title).text = when (pair.incubationState) {
                1 -> getString(R.string.incubate_for_title)
                2 -> getString(R.string.incubate_at_title)
                else -> ""
            }
            findViewById<TextInputEditText>(ViewIds.incubation_nest_no).setText(data["nestNo"])
            findViewById<TextInputEditText>(ViewIds.incubation_pair_type).setText(data["pairType"])
            findViewById<TextInputEditText>(ViewIds.incubation_father_color).setText(data["father"])
            findViewById<TextInputEditText>(ViewIds.incubation_mother_color).setText(data["mother"])
        }

        // The derived dates are recomputed from the stored added date with the current preference
        // offsets, so changing an offset changes the dates shown for older pairs too.
        findViewById<TextInputEditText>(ViewIds.loft_owner_name).setText(pair.loftName)
        addedCalendar.timeInMillis = pair.addedDate
        activatedCalendar.timeInMillis = pair.addedDate
        hatchedCalendar.timeInMillis = pair.addedDate
        wearingRingCalendar.timeInMillis = pair.addedDate
        activatedCalendar.add(Calendar.DAY_OF_MONTH, pref.getInt("notify_activated_after", 4))
        hatchedCalendar.add(Calendar.DAY_OF_MONTH, pref.getInt("notify_hatched_after", 16))
        wearingRingCalendar.add(Calendar.DAY_OF_MONTH, pref.getInt("notify_wear_ring_after", 26))
        findViewById<TextView>(ViewIds.date_of_added).text =
            getString(R.string.btn_date_of_added) + "   " + addedCalendar.get(Calendar.DAY_OF_MONTH) + "/" + (addedCalendar.get(Calendar.MONTH) + 1) + "/" + addedCalendar.get(Calendar.YEAR)
        findViewById<TextView>(ViewIds.date_of_activated).text =
            getString(R.string.btn_date_of_activated) + "   " + activatedCalendar.get(Calendar.DAY_OF_MONTH) + "/" + (activatedCalendar.get(Calendar.MONTH) + 1) + "/" + activatedCalendar.get(Calendar.YEAR)
        findViewById<TextView>(ViewIds.date_of_hatched).text =
            getString(R.string.btn_date_of_hatched) + "   " + hatchedCalendar.get(Calendar.DAY_OF_MONTH) + "/" + (hatchedCalendar.get(Calendar.MONTH) + 1) + "/" + hatchedCalendar.get(Calendar.YEAR)
        findViewById<TextView>(ViewIds.date_of_wearing_ring).text =
            getString(R.string.btn_date_of_wearing_ring) + "   " + wearingRingCalendar.get(Calendar.DAY_OF_MONTH) + "/" + (wearingRingCalendar.get(Calendar.MONTH) + 1) + "/" + wearingRingCalendar.get(Calendar.YEAR)
        // Null counts show as an empty field, matching savePair's empty-to-null rule.
        findViewById<TextInputEditText>(ViewIds.activated_eggs).setText(if (pair.activeEggs != null) pair.activeEggs!!.toString() else "")
        findViewById<TextInputEditText>(ViewIds.hatched_eggs).setText(if (pair.hatchedEggs != null) pair.hatchedEggs!!.toString() else "")
        findViewById<TextInputEditText>(ViewIds.notes).setText(pair.notes)
    }

    /**
     * Decodes the image, writes it as a JPEG at quality 100 into the working file, then passes the
     * path to ImageResizer. noPhoto is cleared only when the write completes without an
     * IOException.
     */
    override fun onSingleImageSelected(uri: Uri?, label: String?) {
        // The bitmap is written to the file from createImageFile, which also sets photoPath for
        // savePair and onDestroy.
        @Suppress("DEPRECATION")
        val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
        val photoFile = createImageFile()
        try {
            val out = FileOutputStream(photoFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
            noPhoto = false
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Runs on the path even when the write above failed, since only noPhoto records success.
        val resizer = ImageResizer(this)
        val path = photoFile.path
        resizer.compressImage(path)
        // The signature is the file's new modification time, so a second pick written to the same
        // file replaces the preview.
        Glide.with(this)
            .load(path)
            .apply(
                RequestOptions()
                    .signature(ObjectKey(photoFile.lastModified()))
            )
            .into(findViewById<ImageView>(ViewIds.new_pair_photo))
    }

    /**
     * The picker calls this to draw each thumbnail; Glide's ALL disk-cache strategy is used for
     * these files.
     */
    override fun loadImage(file: File?, imageView: ImageView?) {
        Glide.with(this)
            .load(file)
            .apply(
                RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
            )
            .into(imageView!!)
    }

    /**
     * With no focused view a new unattached View stands in, so hideSoftInput still receives a
     * view.
     */
    private fun hideKeyboard(activity: Activity) {
        hideSoftInput(activity, activity.currentFocus ?: View(activity))
    }

    private fun hideSoftInput(context: Context, view: View) {
        val imm = context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Feeds the select panel's grid with the stored pigeons. Being nested in PairActivity, its
     * holders write straight into the activity's private parent fields and sheet.
     */
    class PigeonAdapter(
        pigeonsList: ArrayList<Pigeon>,
        private val pairActivity: PairActivity
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var pigeons: ArrayList<Pigeon> = pigeonsList

        override fun getItemCount(): Int {
            return pigeons.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val view = layoutInflater.inflate(R.layout.list_item_pigeon, parent, false)
            return PigeonViewHolder(view, pairActivity)
        }

        /**
         * Binding stores the pigeon on the holder so that the click handler reads the pigeon
         * currently shown. A cell with no image has its Glide request cleared, so a recycled cell
         * does not keep another pigeon's photo.
         */
        @SuppressLint("CheckResult")
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as PigeonViewHolder).apply {
                val pigeon = pigeons[position]
                setPigeon(pigeon)
                if (pigeon.image != null) {
                    Glide.with(pairActivity)
                        .load(pigeon.image)
                        .apply(
                            RequestOptions().signature(
                                ObjectKey(
                                    try {
                                        // If reading the modification time throws, 1 is used as
                                        // the signature instead.
                                        File(pigeon.image!!).lastModified()
                                    } catch (e: Exception) {
                                        1
                                    }
                                )
                            )
                        )
                        .into(getPhotoView())
                } else Glide.with(pairActivity).clear(getPhotoView())

                // Gender 0 gets one background and any other value except 2 the other. Gender 2
                // gets the layout's own grey back, as a recycled cell may show another colour.
                if (pigeon.gender != 2) {
                    getRingIdView().setBackgroundColor(
                        when {
                            pigeon.gender == 0 -> Color.parseColor("#71bbd4")
                            else -> Color.parseColor("#FF69B4")
                        }
                    )
                } else getRingIdView().setBackgroundColor(Color.parseColor("#9E9E9E"))
                // The ring id is the cell's text and is set on every bind, since views are reused.
                getRingIdView().text = pigeon.ringId
            }
        }

        /**
         * The click listener is set once per holder and reads the bound pigeon at click time, so
         * recycling needs no new listener.
         */
        private class PigeonViewHolder(itemView: View, pairActivity: PairActivity) : RecyclerView.ViewHolder(itemView) {
            private var pigeon: Pigeon? = null
            private val photoView: ImageView = itemView.findViewById(R.id.list_item_image)
            private val ringIdView: TextView = itemView.findViewById(R.id.no_image_text)
            private val rootLayout: ConstraintLayout = itemView.findViewById(R.id.pigeon_list_item)

            init {
                rootLayout.setOnClickListener {
                    val pigeon = getPigeon()!!
                    // Stores "id=" plus the pigeon id for the parent chosen in parentType, which
                    // bindPair recognises later. The image view is made visible again because
                    // n_save or bindPair may have hidden it.
                    if (pairActivity.parentType == ParentType.FATHER) {
                        pairActivity.fatherId = "id=" + pigeon.id
                        pairActivity.findViewById<TextView>(ViewIds.father_description).text = pigeon.pigeonColor
                        if (pigeon.image != null) {
                            pairActivity.findViewById<ImageView>(ViewIds.father_image).visibility = View.VISIBLE
                            Glide.with(pairActivity).load(pigeon.image).apply(
                                RequestOptions().signature(
                                    ObjectKey(
                                        File(
                                            pigeon.image!!
                                        ).lastModified()
                                    )
                                )
                            ).placeholder(R.mipmap.ic_launcher).into(pairActivity.findViewById<ImageView>(ViewIds.father_image))
                        } else {
                            pairActivity.findViewById<ImageView>(ViewIds.father_image).visibility = View.GONE
                        }
                    } else {
                        pairActivity.motherId = "id=" + pigeon.id
                        pairActivity.findViewById<TextView>(ViewIds.mother_description).text = pigeon.pigeonColor
                        if (pigeon.image != null) {
                            pairActivity.findViewById<ImageView>(ViewIds.mother_image).visibility = View.VISIBLE
                            Glide.with(pairActivity).load(pigeon.image).apply(
                                RequestOptions().signature(
                                    ObjectKey(
                                        File(
                                            pigeon.image!!
                                        ).lastModified()
                                    )
                                )
                            ).placeholder(R.mipmap.ic_launcher).into(pairActivity.findViewById<ImageView>(ViewIds.mother_image))
                        } else {
                            pairActivity.findViewById<ImageView>(ViewIds.mother_image).visibility = View.GONE
                        }
                    }
                    // Collapsing the sheet also shrinks the save FAB through the callback set in
                    // onCreate.
                    pairActivity.sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }

            fun getPhotoView(): ImageView {
                return photoView
            }

            fun getRingIdView(): TextView {
                return ringIdView
            }

            fun getPigeon(): Pigeon? {
                return pigeon
            }

            fun setPigeon(pigeon: Pigeon?) {
                this.pigeon = pigeon
            }
        }

    }
}
