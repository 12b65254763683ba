// Stand-in for what the retired kotlin-android-extensions plugin generated for layout
// fragment_pigeons, View form (PigeonsFragment imports
// kotlinx.android.synthetic.main.fragment_pigeons.view.* and reads them from its root view).
@file:Suppress("ObjectPropertyName", "PackageDirectoryMismatch")
package kotlinx.android.synthetic.main.fragment_pigeons.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.torsatra.pigeons.R

/**
 * The receiver is a View, so each search covers only that view's subtree. They work on a freshly
 * inflated root before the fragment owns it.
 */
val View.warning: TextView get() = findViewById(R.id.warning)
/**
 * swipe_refresh and no_pigeons also exist in other synthetic packages. Only the import of the
 * .view package selects these.
 */
val View.swipe_refresh: SwipeRefreshLayout get() = findViewById(R.id.swipe_refresh)
val View.list: RecyclerView get() = findViewById(R.id.list)
val View.no_pigeons: TextView get() = findViewById(R.id.no_pigeons)
val View.sheet_pigeon: LinearLayout get() = findViewById(R.id.sheet_pigeon)
val View.sheet_image: ImageView get() = findViewById(R.id.sheet_image)
/**
 * sheet_upload_state, sheet_family, sheet_edit and sheet_delete are all ImageViews. Any click
 * handling on them is attached by the caller.
 */
val View.sheet_upload_state: ImageView get() = findViewById(R.id.sheet_upload_state)
val View.sheet_family: ImageView get() = findViewById(R.id.sheet_family)
val View.sheet_edit: ImageView get() = findViewById(R.id.sheet_edit)
val View.sheet_delete: ImageView get() = findViewById(R.id.sheet_delete)
val View.sheet_description: TextView get() = findViewById(R.id.sheet_description)
val View.fab_add_pigeon: ExtendedFloatingActionButton get() = findViewById(R.id.fab_add_pigeon)
