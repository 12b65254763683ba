// Stand-in for what the retired kotlin-android-extensions plugin generated for layout fragment_store
// (StoreFragment, MyAdsFragment, FavouriteAdsFragment).
//
// The fragments test these views for null after the view is gone (`warn_root ?: return`,
// `swipe_refresh?.`, `if (progress_bar != null)`), and four of them can also be reached through the
// activity (`parent.warn_root`). The plugin gave such properties a
// platform type and null when the view was missing, so these do the same: the type is inferred from
// a Java call (findViewById, Class.cast), so it stays a platform type, and the Fragment ones read
// `view?.` instead of requireView().
@file:Suppress("ObjectPropertyName", "PackageDirectoryMismatch")
package kotlinx.android.synthetic.main.fragment_store

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.torsatra.pigeons.R

/**
 * With no view, view?. yields null and Class.cast(null) returns null, so a detached fragment gives
 * null instead of throwing. A view of the wrong class still throws ClassCastException.
 */
val Fragment.store_list get() = RecyclerView::class.java.cast(view?.findViewById<View>(R.id.store_list))
val Fragment.swipe_refresh get() = SwipeRefreshLayout::class.java.cast(view?.findViewById<View>(R.id.swipe_refresh))
val Fragment.fab_add_ad get() = ExtendedFloatingActionButton::class.java.cast(view?.findViewById<View>(R.id.fab_add_ad))
val Fragment.warn_root get() = LinearLayout::class.java.cast(view?.findViewById<View>(R.id.warn_root))
val Fragment.warn_image get() = ImageView::class.java.cast(view?.findViewById<View>(R.id.warn_image))
val Fragment.warn_text get() = TextView::class.java.cast(view?.findViewById<View>(R.id.warn_text))
val Fragment.retry get() = Button::class.java.cast(view?.findViewById<View>(R.id.retry))
val Fragment.progress_bar get() = ProgressBar::class.java.cast(view?.findViewById<View>(R.id.progress_bar))

/**
 * Inside a Fragment, an unqualified warn_root resolves to the Fragment form. An Activity receiver
 * (parent.warn_root) searches the whole activity, so it finds a fragment's warn views only while
 * that fragment's view is attached there.
 */
val Activity.warn_root get() = findViewById<LinearLayout>(R.id.warn_root)
val Activity.warn_image get() = findViewById<ImageView>(R.id.warn_image)
val Activity.warn_text get() = findViewById<TextView>(R.id.warn_text)
val Activity.retry get() = findViewById<Button>(R.id.retry)
