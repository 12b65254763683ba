// Stand-in for what the retired kotlin-android-extensions plugin generated for layout activity_ad:
// the ids AdActivity reads through `kotlinx.android.synthetic.main.activity_ad.*`.
@file:Suppress("ObjectPropertyName", "PackageDirectoryMismatch")
package kotlinx.android.synthetic.main.activity_ad

import android.app.Activity
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager
import com.github.ivbaranov.mfb.MaterialFavoriteButton
import com.google.android.gms.ads.AdView
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rd.PageIndicatorView
import com.torsatra.pigeons.R

/**
 * Each getter searches the activity's view tree again on every read and caches nothing. The
 * declared non-null type makes a missing id fail at the read instead of yielding null.
 */
val Activity.adView: AdView get() = findViewById(R.id.adView)
val Activity.snack_root: CoordinatorLayout get() = findViewById(R.id.snack_root)
val Activity.s_whatsapp: MaterialButton get() = findViewById(R.id.s_whatsapp)
val Activity.s_share: MaterialButton get() = findViewById(R.id.s_share)
val Activity.s_report: MaterialButton get() = findViewById(R.id.s_report)
/**
 * The id must belong to a MaterialFavoriteButton, or the read throws ClassCastException.
 */
val Activity.s_favourite: MaterialFavoriteButton get() = findViewById(R.id.s_favourite)
val Activity.fab_call: FloatingActionButton get() = findViewById(R.id.fab_call)
/**
 * pager and pageIndicatorView are separate lookups; nothing here links the indicator to the pager.
 */
val Activity.pager: ViewPager get() = findViewById(R.id.pager)
val Activity.pageIndicatorView: PageIndicatorView get() = findViewById(R.id.pageIndicatorView)
val Activity.s_title: TextView get() = findViewById(R.id.s_title)
val Activity.s_description: TextView get() = findViewById(R.id.s_description)
val Activity.s_price: TextView get() = findViewById(R.id.s_price)
val Activity.s_location: TextView get() = findViewById(R.id.s_location)
