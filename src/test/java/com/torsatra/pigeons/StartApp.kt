/*
 * Host.prepare and Host.start bring the app up once. The activity reached, the texts
 * Host.visibleTexts finds under its decor view and a Host.screenshot image are the output; nothing
 * is asserted.
 */
package com.torsatra.pigeons

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs the app as its users do, with Robolectric as the device. Prints the visible
 * texts of the screen reached and writes a picture of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Host.prepare()
        val screen = Host.start()
        println("Screen reached: ${screen.javaClass.simpleName}")
        Host.visibleTexts(screen.window.decorView).forEach { println("  $it") }
        // A relative path, so it resolves against the test run's working directory.
        val png = File("target/start-screen.png")
        Host.screenshot(screen, png)
        println("Picture: ${png.absolutePath}")
    }
}
