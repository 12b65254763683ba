/*
 * Checks where a launch lands: without the "intro" preference the launcher reaches IntroActivity,
 * and once that preference is false it reaches MainActivity with the dashboard item checked in its
 * navigation drawer.
 */
package com.torsatra.pigeons

import android.preference.PreferenceManager
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class])
class StartTest {
    @Before
    fun host() = Host.prepare()

    @Test
    fun firstRunOpensTheIntro() {
        assertTrue(Host.start() is IntroActivity)
    }

    @Test
    fun laterRunsReachTheMainWindowWithItsDrawer() {
        // Committed synchronously before Host.start(), so the launch already reads the intro as
        // seen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("intro", false).commit()
        val screen = Host.start()
        assertTrue(screen is MainActivity)
        val drawer = screen.findViewById<NavigationView>(R.id.nav_view)
        assertEquals(R.id.nav_dashboard, drawer.checkedItem!!.itemId)
    }
}
