/*
 * Screen for creating or editing one pigeon record. onCreate picks create or edit mode from the
 * intent, fills the form from the database when editing, and wires the save button, photo picker,
 * status boxes and parent rows. A picked photo goes to a working file in the cache. savePigeon
 * copies that file into app files, builds a Pigeon from the form, inserts or updates it through
 * PigeonDao and finishes with RESULT_OK. Parents are chosen in a bottom sheet that moves from a
 * question panel to a free-text panel or a grid of existing pigeons, and the choice lands in
 * fatherId or motherId according to parentType, which must be set before the sheet opens.
 */
package com.torsatra.pigeons

import es.dmoral.toasty.Toasty
import android.app.Activity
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
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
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
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.android.synthetic.main.activity_pigeon.*

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.Random

/**
 * Implements the picker's callbacks, so a chosen image comes back through onSingleImageSelected
 * and the picker asks this activity to draw its thumbnails through loadImage.
 */
class PigeonActivity : AppCompatActivity(), BSImagePicker.OnSingleImageSelectedListener, BSImagePicker.ImageLoaderDelegate {

    private lateinit var preferences: SharedPreferences
    private lateinit var pigeonDao: PigeonDao
    /**
     * Pigeon loaded in edit mode and null when creating; savePigeon uses it to choose between
     * keeping the stored id, image and version or using the new id, no image and version 1.
     */
    private var editingPigeon: Pigeon? = null
    /**
     * Absolute path of the working photo file in the cache, set by createImageFile and read by
     * savePigeon and onDestroy.
     */
    private var photoPath: String? = null
    /**
     * 1 creates and 2 edits; savePigeon inserts when it is 1 and updates otherwise.
     */
    private var mode: Int = 0
    /**
     * Id given to a new pigeon and used to name the photo file; in edit mode it is parsed from the
     * intent extra.
     */
    private var pigeonId: Int = 0
    /**
     * Set by savePigeon once the record is stored, so onDestroy keeps the working photo.
     */
    private var saved = false
    private lateinit var sheetBehavior: BottomSheetBehavior<View>
    /**
     * Value stored as the father: "id=" followed by a loft pigeon's id when picked from the grid,
     * typed text from n_save, or null when none is set.
     */
    private var fatherId: String? = null
    /**
     * Same form as fatherId, for the mother.
     */
    private var motherId: String? = null
    /**
     * Stays true until a picked image is written without an IOException; savePigeon and onDestroy
     * branch on it.
     */
    private var noPhotoTaken = true
    /**
     * Which parent the sheet is choosing; set by father_root or mother_root before the sheet opens
     * and read by n_save and the grid's click handler.
     */
    private var parentType: ParentType = ParentType.FATHER

    enum class ParentType {
        FATHER,
        MOTHER
    }

    /**
     * Static helpers that read or change the private state of a given activity, called from the
     * click listeners and from PigeonViewHolder, which holds the activity as a plain reference.
     */
    companion object {
        fun getPigeonDao(activity: PigeonActivity): PigeonDao {
            return activity.pigeonDao
        }

        private fun getParentType(activity: PigeonActivity): ParentType {
            return activity.parentType
        }

        fun getSheetBehavior(activity: PigeonActivity): BottomSheetBehavior<View> {
            return activity.sheetBehavior
        }

        fun showImagePicker(activity: PigeonActivity) {
            activity.showImagePicker()
        }

        fun showQuestionPanel(activity: PigeonActivity) {
            activity.showQuestionPanel()
        }

        fun savePigeon(activity: PigeonActivity) {
            activity.savePigeon()
        }

        private fun setFatherId(activity: PigeonActivity, id: String) {
            activity.fatherId = id
        }

        private fun setMotherId(activity: PigeonActivity, id: String) {
            activity.motherId = id
        }

        private fun setParentType(activity: PigeonActivity, parentType: ParentType) {
            activity.parentType = parentType
        }
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // Keep only the requested uiMode and take everything else from the base context's configuration.
        if (overrideConfiguration != null) {
            val uiMode = overrideConfiguration.uiMode
            overrideConfiguration.setTo(baseContext.resources.configuration)
            overrideConfiguration.uiMode = uiMode
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    /**
     * Wraps the base context with the locale managed by LocaleChanger before the activity's
     * resources are created.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    /**
     * Back steps through the sheet before leaving. A collapsed sheet lets the activity close, an
     * open free-text or grid panel returns to the question panel, and the question panel while
     * expanded collapses the sheet. Any other state falls through to the default back action.
     */
    override fun onBackPressed() {
        if (sheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
            super.onBackPressed()
        } else {
            if (new_root.visibility == View.VISIBLE) {
                new_root.visibility = View.GONE
                question_root.visibility = View.VISIBLE
            } else if (select_root.visibility == View.VISIBLE) {
                select_root.visibility = View.GONE
                question_root.visibility = View.VISIBLE
            } else if (sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            } else {
                super.onBackPressed()
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content view must be set before the synthetic view references are used, and
        // pigeonDao and sheetBehavior are set up before fillForm and the listeners rely on them.
        setContentView(R.layout.activity_pigeon)
        setSupportActionBar(pigeon_toolbar)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        pigeonDao = MyLoftDatabase.getInstance(this).pigeonDao()
        sheetBehavior = BottomSheetBehavior.from(sheet_parent)
        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        // State 2 edits the pigeon whose id comes in "pigeonID". That extra must be present
        // and numeric. Any other state, with 1 as the default, creates a new pigeon.
        if (intent.getIntExtra("state", 1) == 2) {
            mode = 2
            title = ""
            // pigeonId gets the numeric id while editingPigeon is looked up by the string form;
            // the lookup has to find a pigeon, as fillForm is passed it with !!.
            pigeonId = intent.getStringExtra("pigeonID")!!.toInt()
            editingPigeon = pigeonDao.findPigeonById(intent.getStringExtra("pigeonID")!!)
            fillForm(editingPigeon!!)
        } else {
            mode = 1
            title = ""
            // Numeric id from the current minute, second, last two clock digits and a random number
            val calendar = Calendar.getInstance()
            // The parts are joined as text before parsing: minute 7, second 5, clock ending in 42
            // and random 13 give "7" + "5" + "42" + "13" = 754213. nextInt(99) gives 0 to 98.
            pigeonId = (calendar.get(Calendar.MINUTE).toString() +
                    calendar.get(Calendar.SECOND).toString() + System.currentTimeMillis().toString().substring(System.currentTimeMillis().toString().length - 2) +
                    Random().nextInt(99).toString()).toInt()
            // A new pigeon starts with the loft name remembered from the last save.
            loft_owner_name.setText(preferences.getString("loft_name", ""))
        }
        // Required fields are checked in order and only the first empty one gets an error, so a
        // later empty field is flagged on the next tap.
        fab_save.setOnClickListener {
            when {
                birth_year.text.toString().isEmpty() -> {
                    birth_year.error = getString(R.string.please_enter_value)
                }
                pigeon_type.text.toString().isEmpty() -> {
                    pigeon_type.error = getString(R.string.please_enter_value)
                }
                pigeon_color.text.toString().isEmpty() -> {
                    pigeon_color.error = getString(R.string.please_enter_value)
                }
                else -> {
                    savePigeon(this)
                }
            }
        }
        new_pigeon_photo.setOnClickListener {
            showImagePicker(this)
        }
        alive.setOnClickListener {
            // A status box clears the other two whether it is checked or unchecked, so at most one
            // is checked; savePigeon stores none checked as alive.
            dead.isChecked = false
            sold.isChecked = false
        }
        dead.setOnClickListener {
            alive.isChecked = false
            sold.isChecked = false
        }
        sold.setOnClickListener {
            alive.isChecked = false
            dead.isChecked = false
        }
        // The row records which parent is being chosen before the sheet opens, since both panels
        // write to whichever parent parentType names.
        father_root.setOnClickListener {
            setParentType(this, ParentType.FATHER)
            showQuestionPanel(this)
        }
        mother_root.setOnClickListener {
            setParentType(this, ParentType.MOTHER)
            showQuestionPanel(this)
        }
        // The save button is hidden while the sheet is open and comes back whenever the sheet
        // collapses, whether through a grid pick, n_save or back.
        sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    fab_save.show()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
    }

    override fun onDestroy() {
        // A working photo file written for a pigeon that was never saved is removed so it does
        // not stay in the app's files; the pigeon's stored photo is left as it was.
        if (!saved && !noPhotoTaken) {
            File(photoPath).delete()
        }
        super.onDestroy()
    }

    /**
     * The name depends only on pigeonId, so every pick for one pigeon reuses one file: pigeonId
     * 754213 gives IMG_754213_.jpg. createNewFile leaves an existing file in place, and photoPath
     * keeps the path for savePigeon and onDestroy.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val imageFileName = "IMG_" + pigeonId + "_" + ".jpg"
        // A working file in the cache: savePigeon copies it over the pigeon's stored photo.
        val pigeonDirectory: String = cacheDir.path + "/Pigeons"
        val storageDir = File(pigeonDirectory)
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        val image = File(storageDir, imageFileName)
        image.createNewFile()
        photoPath = image.absolutePath
        return image
    }

    /**
     * Opens the picker as a bottom-sheet dialog in three columns; the chosen image returns through
     * onSingleImageSelected.
     */
    private fun showImagePicker() {
        val builder = BSImagePicker.Builder("com.example.pigeons.fileprovider")
        builder.setSpanCount(3)
        builder.setGridSpacing(Utils.dp2px(2))
        builder.setPeekHeight(Utils.dp2px(360))
        builder.build().show(supportFragmentManager, "picker")
    }

    /**
     * Resets the sheet to its question panel on each opening, with the keyboard and save button
     * hidden and the free-text field cleared. The three listeners are set again on every call,
     * replacing the earlier ones.
     */
    private fun showQuestionPanel() {
        hideKeyboard(this)
        fab_save.hide()
        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        select_root.visibility = View.GONE
        new_root.visibility = View.GONE
        question_root.visibility = View.VISIBLE
        parent_text.setText("")
        q_new.setOnClickListener {
            question_root.visibility = View.GONE
            new_root.visibility = View.VISIBLE
        }
        q_select.setOnClickListener {
            question_root.visibility = View.GONE
            select_root.visibility = View.VISIBLE
            // The list is read from the database on each tap, so pigeons saved earlier show up;
            // with none stored, a message takes the grid's place.
            if (getPigeonDao(this).getAll().isNotEmpty()) {
                no_pigeons.visibility = View.GONE
                s_list.layoutManager = GridLayoutManager(this, 3)
                s_list.adapter = PigeonAdapter(ArrayList(getPigeonDao(this).getAll()), this)
            } else {
                no_pigeons.visibility = View.VISIBLE
                s_list.visibility = View.GONE
            }
        }
        // Typed text is stored as it is, without the "id=" prefix, so fillForm later treats it as
        // free text; the parent's photo view is hidden.
        n_save.setOnClickListener {
            if (getParentType(this) == ParentType.FATHER) {
                setFatherId(this, parent_text.text.toString())
                father_description.text = parent_text.text.toString()
                father_image.visibility = View.GONE
            } else {
                setMotherId(this, parent_text.text.toString())
                mother_description.text = parent_text.text.toString()
                mother_image.visibility = View.GONE
            }
            getSheetBehavior(this).state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    private fun savePigeon() {
        // An edited pigeon keeps its stored id; a new one takes the pigeonId built in onCreate.
        var uniqueId = pigeonId
        if (editingPigeon != null) {
            uniqueId = editingPigeon!!.id
        }
        // An empty ring field is stored as null rather than as an empty string.
        val ringText = (if (ring_id.text!!.isEmpty()) null else ring_id.text.toString())
        // fab_save has checked that birth_year is not empty before this method runs.
        val birth = birth_year.text.toString().toInt()
        // Without a new photo, an edited pigeon keeps its current image path and a new pigeon gets
        // none. A new photo replaces the pigeon's own file only now, on saving.
        val image = if (noPhotoTaken) editingPigeon?.image
        else File(photoPath!!).let { it.copyTo(File(filesDir.path + "/Pigeons", it.name), true) }.path
        val pType = pigeon_type.text.toString()
        val pColor = pigeon_color.text.toString()
        val lName = loft_owner_name.text.toString()
        // Stored as the spinner position, which fillForm passes back to setSelection.
        val gender = gender.selectedItemPosition
        // Status: 0 alive, 1 dead, 2 sold
        val status = if (alive.isChecked) 0
        else if (dead.isChecked) 1
        else if (sold.isChecked) 2
        else 0
        val notes = notes.text.toString()
        // 1 when the sync_state preference is on, otherwise 0.
        val syncState = if (preferences.getBoolean("sync_state", false)) 1 else 0
        // New pigeons start at version 1; edits copy the stored version and the update branch
        // raises it by one, so a stored version 3 is saved as 4.
        var updateVersion = 1
        if (editingPigeon != null) {
            updateVersion = editingPigeon!!.version
        }

        val pigeon = Pigeon(uniqueId, ringText, birth, image, pType, pColor, fatherId, motherId, lName, gender,
                status, notes, syncState, updateVersion)
        // Only inserts log the add_pigeon analytics event; updates show a different message.
        if (mode == 1) {
            pigeonDao.insertPigeon(pigeon)
            Toasty.success(this, getString(R.string.saved_success), Toast.LENGTH_SHORT).show()
            FirebaseAnalytics.getInstance(this).logEvent("add_pigeon", Bundle())
        } else {
            pigeon.version++
            pigeonDao.updatePigeon(pigeon)
            Toasty.success(this, getString(R.string.updated_success), Toast.LENGTH_SHORT).show()
        }
        saved = true
        // A non-empty loft name is remembered as the default for the next new pigeon.
        if (loft_owner_name.text!!.isNotEmpty()) {
            preferences.edit().putString("loft_name", loft_owner_name.text.toString()).apply()
        }
        // The caller gets RESULT_OK with no data and the activity closes; onDestroy then sees
        // saved and keeps the photo.
        setResult(Activity.RESULT_OK, null)
        finish()
    }

    /**
     * Loads a stored pigeon into the form in edit mode and copies its parent values into fatherId
     * and motherId.
     */
    @Suppress("ComplexMethod", "NestedBlockDepth")
    private fun fillForm(pigeon: Pigeon) {
        // A signature built from the file's modification time makes Glide reload the photo after
        // it is rewritten at the same path instead of showing a cached copy.
        pigeon.image?.let {
            Glide.with(this)
                    .load(it)
                    .apply(RequestOptions()
                            .signature(ObjectKey(File(it).lastModified())))
                    .into(new_pigeon_photo)
        }
        // Clearing all three first means a status outside 0 to 2 leaves none checked, which
        // savePigeon would store as 0.
        dead.isChecked = false
        alive.isChecked = false
        sold.isChecked = false
        gender.setSelection(pigeon.gender)
        when (pigeon.status) {
            0 -> alive.isChecked = true
            1 -> dead.isChecked = true
            2 -> sold.isChecked = true
        }
        ring_id.setText(pigeon.ringId)
        birth_year.setText(pigeon.birthYear.toString())
        pigeon_type.setText(pigeon.pigeonType)
        pigeon_color.setText(pigeon.pigeonColor)
        // A parent stored as "id=<pigeon id>" links to a pigeon in the loft, otherwise it is free text
        pigeon.father?.let {
            if (it.contains("id=")) {
                // substring(3) drops the first three characters, so "id=754213" looks up 754213. A
                // pigeon that is found shows its colour and photo; an id that finds nothing shows
                // the bare id as text.
                val father = pigeonDao.findPigeonById(it.substring(3))
                if (father != null) {
                    father_description.text = father.pigeonColor
                    father.image?.let { image ->
                        Glide.with(this)
                                .load(image)
                                .apply(RequestOptions()
                                        .signature(ObjectKey(File(image).lastModified())))
                                .placeholder(R.mipmap.ic_launcher)
                                .into(father_image)
                    } ?: kotlin.run {
                        father_image.visibility = View.GONE
                    }
                } else {
                    father_image.visibility = View.GONE
                    father_description.text = it.substring(3)
                }
            } else {
                father_image.visibility = View.GONE
                father_description.text = pigeon.father
            }
        }
        // The stored value is kept as it is, so saving without touching the father row writes the
        // same link or text back.
        fatherId = pigeon.father
        // Same handling as the father, for the mother row.
        pigeon.mother?.let {
            if (it.contains("id=")) {
                val mother = pigeonDao.findPigeonById(it.substring(3))
                if (mother != null) {
                    mother_description.text = mother.pigeonColor
                    mother.image?.let { image ->
                        Glide.with(this)
                                .load(image)
                                .apply(RequestOptions()
                                        .signature(ObjectKey(File(image).lastModified())))
                                .placeholder(R.mipmap.ic_launcher)
                                .into(mother_image)
                    } ?: kotlin.run {
                        mother_image.visibility = View.GONE
                    }
                } else {
                    mother_image.visibility = View.GONE
                    mother_description.text = it.substring(3)
                }
            } else {
                mother_image.visibility = View.GONE
                mother_description.text = pigeon.mother
            }
        }
        motherId = pigeon.mother
        loft_owner_name.setText(pigeon.loftName)
        notes.setText(pigeon.notes)
    }

    /**
     * Writes the picked image as a full-quality JPEG into the working file, then hands the path to
     * ImageResizer and shows it. noPhotoTaken turns false only after the stream is closed without
     * an IOException; on failure it keeps its earlier value.
     */
    override fun onSingleImageSelected(uri: Uri?, tag: String?) {
        // The picker has to hand back a uri, or the !! throws.
        val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri!!)
        val photoFile = createImageFile()
        try {
            val fos = FileOutputStream(photoFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            noPhotoTaken = false
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Runs after the stream is closed and works on the same path.
        ImageResizer(this).compressImage(photoFile.path)
        // Every pick rewrites the same path, so the modification time in the signature stops Glide
        // from showing the previous pick.
        Glide.with(this)
                .load(photoFile.path)
                .apply(RequestOptions()
                        .signature(ObjectKey(photoFile.lastModified())))
                .into(new_pigeon_photo)
    }

    /**
     * Called by the picker to draw its thumbnails; DiskCacheStrategy.ALL keeps both the source and
     * the resized images on disk.
     */
    override fun loadImage(file: File?, imageView: ImageView?) {
        Glide.with(this)
                .load(file)
                .apply(RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(imageView!!)
    }

    /**
     * Falls back to a new, unattached View when nothing has focus.
     */
    private fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: View(activity)
        hideKeyboardFrom(activity, view)
    }

    private fun hideKeyboardFrom(context: Context, view: View) {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Grid of loft pigeons in the select panel; tapping a cell makes its pigeon the parent that
     * parentType names.
     */
    class PigeonAdapter(private var pigeons: ArrayList<Pigeon>, private val activity: PigeonActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return pigeons.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return PigeonViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_pigeon, parent, false), activity)
        }

        /**
         * The bound pigeon is stored on the holder, so the click listener, set once in its init,
         * acts on the pigeon the cell shows now.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val pigeonViewHolder = holder as PigeonViewHolder
            val pigeon = pigeons[position]
            pigeonViewHolder.pigeon = pigeon
            val imagePath = pigeon.image
            // A pigeon without a photo clears the cell so a recycled view does not keep another
            // pigeon's image; if reading the modification time throws, 1 is used as the signature.
            if (imagePath != null) {
                Glide.with(activity)
                        .load(imagePath)
                        .apply(RequestOptions()
                                .signature(ObjectKey(try {
                                    File(imagePath).lastModified()
                                } catch (e: Exception) {
                                    1
                                })))
                        .into(pigeonViewHolder.photoView)
            } else Glide.with(activity).clear(pigeonViewHolder.photoView)
            // Gender 0 gets blue and any other value except 2 gets pink. Gender 2 gets the
            // layout's own grey back, as a recycled cell may have shown another colour.
            if (pigeon.gender != 2) {
                pigeonViewHolder.ringIdText.setBackgroundColor(Color.parseColor(if (pigeon.gender == 0) "#71bbd4" else "#FF69B4"))
            } else pigeonViewHolder.ringIdText.setBackgroundColor(Color.parseColor("#9E9E9E"))
            pigeonViewHolder.ringIdText.text = pigeon.ringId
        }

        /**
         * Looks up its views once when created; the !! calls require list_item_pigeon to contain
         * all three ids.
         */
        private class PigeonViewHolder(itemView: View, pigeonActivity: PigeonActivity) : RecyclerView.ViewHolder(itemView) {
            val photoView = itemView.findViewById<ImageView>(R.id.list_item_image)!!
            val ringIdText = itemView.findViewById<TextView>(R.id.no_image_text)!!
            private val itemLayout = itemView.findViewById<ConstraintLayout>(R.id.pigeon_list_item)!!
            var pigeon: Pigeon? = null
            init {
                // A tap stores "id=" plus the pigeon's id for the current parentType, shows its
                // colour, shows or hides the parent photo and collapses the sheet, which brings
                // back the save button through the sheet callback.
                itemLayout.setOnClickListener {
                    if(getParentType(pigeonActivity) == ParentType.FATHER) {
                        setFatherId(pigeonActivity, "id=" + pigeon!!.id)
                        pigeonActivity.father_description.text = pigeon!!.pigeonColor
                        if (pigeon!!.image != null) {
                            // Made visible again, since n_save or fillForm may have hidden it
                            // earlier.
                            pigeonActivity.father_image.visibility = View.VISIBLE
                            Glide.with(pigeonActivity)
                                    .load(pigeon!!.image)
                                    .apply(RequestOptions()
                                            .signature(ObjectKey(File(pigeon!!.image).lastModified())))
                                    .placeholder(R.mipmap.ic_launcher)
                                    .into(pigeonActivity.father_image)
                        } else {
                            pigeonActivity.father_image.visibility = View.GONE
                        }
                    } else {
                        setMotherId(pigeonActivity, "id=" + pigeon!!.id)
                        pigeonActivity.mother_description.text = pigeon!!.pigeonColor
                        if (pigeon!!.image != null) {
                            // Made visible again for the same reason as the father photo.
                            pigeonActivity.mother_image.visibility = View.VISIBLE
                            Glide.with(pigeonActivity)
                                    .load(pigeon!!.image)
                                    .apply(RequestOptions()
                                            .signature(ObjectKey(File(pigeon!!.image).lastModified())))
                                    .placeholder(R.mipmap.ic_launcher)
                                    .into(pigeonActivity.mother_image)
                        } else {
                            pigeonActivity.mother_image.visibility = View.GONE
                        }
                    }
                    getSheetBehavior(pigeonActivity).state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
        }
    }
}
