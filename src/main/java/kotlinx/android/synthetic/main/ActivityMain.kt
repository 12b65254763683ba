// Stand-in for what the retired kotlin-android-extensions plugin generated for layout
// activity_main: the views other screens reach on MainActivity (FavouriteAdsFragment imports
// mainToolbar and nav_view by name).
@file:Suppress("ObjectPropertyName", "PackageDirectoryMismatch")
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.torsatra.pigeons.R

/**
 * These have declared non-null types, unlike the fragment_store ones. Reading them on an activity
 * without these ids, or before its content view is set, throws instead of giving null.
 */
val Activity.mainToolbar: MaterialToolbar get() = findViewById(R.id.mainToolbar)
val Activity.nav_view: NavigationView get() = findViewById(R.id.nav_view)
