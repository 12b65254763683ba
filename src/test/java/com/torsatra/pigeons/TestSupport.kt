/*
 * Helpers shared by the Robolectric tests. One resets the database singleton through reflection,
 * one builds JPEG bytes to store as a photo, and one switches drawer screens fast enough that the
 * first screen's answers arrive only after the second is shown.
 */
package com.torsatra.pigeons

import android.graphics.Bitmap
import android.graphics.Color
import androidx.navigation.Navigation
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import java.io.ByteArrayOutputStream

/** Drops the database singleton, so each test opens its own application's database. */
fun resetDatabase() {
    // Reads the private static "instance" by reflection and closes any open database before
    // nulling the field, so no connection is left behind.
    val field = MyLoftDatabase::class.java.getDeclaredField("instance")
    field.isAccessible = true
    (field.get(null) as MyLoftDatabase?)?.close()
    field.set(null, null)
}

/** A small red JPEG, as a photo the app stores. */
fun jpeg(): ByteArray = ByteArrayOutputStream().also { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

/** Opens [first] from the drawer and leaves it for [next] before its answers land, then lets them land on [next]. */
fun leaveBeforeTheAnswers(main: MainActivity, first: Int, next: Int) {
    val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
    val screens = main.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager
    // executePendingTransactions after each drawer action commits the fragment change at once, so
    // the second screen replaces the first before Host.idle() lets answers through.
    menu.performIdentifierAction(first, 0)
    screens.executePendingTransactions()
    menu.performIdentifierAction(next, 0)
    screens.executePendingTransactions()
    Host.idle()
    assertEquals(next, Navigation.findNavController(main, R.id.nav_host).currentDestination!!.id)
}
