// Stand-in for what the retired kotlin-android-extensions plugin generated for layout
// activity_pigeon (PigeonActivity imports kotlinx.android.synthetic.main.activity_pigeon.*).
@file:Suppress("ObjectPropertyName", "PackageDirectoryMismatch")
package kotlinx.android.synthetic.main.activity_pigeon

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.torsatra.pigeons.R

/**
 * Every property searches the activity's current content view on each read. None is cached, so
 * repeated reads repeat the search.
 */
val Activity.pigeon_toolbar: Toolbar get() = findViewById(R.id.pigeon_toolbar)
val Activity.new_pigeon_photo: ImageView get() = findViewById(R.id.new_pigeon_photo)
/**
 * The getter's return type is enforced with a cast. If the layout changes this id to a plain
 * EditText, the read throws ClassCastException.
 */
val Activity.ring_id: TextInputEditText get() = findViewById(R.id.ring_id)
val Activity.birth_year: TextInputEditText get() = findViewById(R.id.birth_year)
val Activity.pigeon_type: TextInputEditText get() = findViewById(R.id.pigeon_type)
val Activity.pigeon_color: TextInputEditText get() = findViewById(R.id.pigeon_color)
val Activity.gender: Spinner get() = findViewById(R.id.gender)
/**
 * alive, dead and sold are three independent CheckBoxes. Nothing in these bindings makes them
 * mutually exclusive.
 */
val Activity.alive: CheckBox get() = findViewById(R.id.alive)
val Activity.dead: CheckBox get() = findViewById(R.id.dead)
val Activity.sold: CheckBox get() = findViewById(R.id.sold)
/**
 * The father_* and mother_* groups mirror each other: a root, an image and a description for each
 * parent.
 */
val Activity.father_root: ConstraintLayout get() = findViewById(R.id.father_root)
val Activity.father_image: ImageView get() = findViewById(R.id.father_image)
val Activity.father_description: TextView get() = findViewById(R.id.father_description)
val Activity.mother_root: ConstraintLayout get() = findViewById(R.id.mother_root)
val Activity.mother_image: ImageView get() = findViewById(R.id.mother_image)
val Activity.mother_description: TextView get() = findViewById(R.id.mother_description)
val Activity.loft_owner_name: TextInputEditText get() = findViewById(R.id.loft_owner_name)
val Activity.notes: TextInputEditText get() = findViewById(R.id.notes)
val Activity.fab_save: ExtendedFloatingActionButton get() = findViewById(R.id.fab_save)
val Activity.sheet_parent: LinearLayout get() = findViewById(R.id.sheet_parent)
val Activity.question_root: LinearLayout get() = findViewById(R.id.question_root)
val Activity.q_new: Button get() = findViewById(R.id.q_new)
val Activity.q_select: Button get() = findViewById(R.id.q_select)
val Activity.new_root: LinearLayout get() = findViewById(R.id.new_root)
val Activity.parent_text: TextInputEditText get() = findViewById(R.id.parent_text)
val Activity.n_save: Button get() = findViewById(R.id.n_save)
val Activity.select_root: LinearLayout get() = findViewById(R.id.select_root)
/**
 * The fragment_pigeons package has its own View-receiver no_pigeons. The import at a call site
 * decides which one is used.
 */
val Activity.no_pigeons: TextView get() = findViewById(R.id.no_pigeons)
val Activity.s_list: RecyclerView get() = findViewById(R.id.s_list)
