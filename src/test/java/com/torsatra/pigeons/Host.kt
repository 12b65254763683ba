/*
 * Prepares the emulated device before each UI test and provides helpers that drive it. prepare
 * empties and reopens the database, installs a fresh WorkManager, points the app's video API
 * preference at a local server started once per process, recreates the default FirebaseApp through
 * its init provider, and gives the device an ANDROID_ID; tests call it in @Before. start follows
 * the launcher's chain of activities, idle runs queued main-looper work, and visibleTexts and
 * screenshot read what is on screen. PlayServicesPresent is a Robolectric shadow whose shared flag
 * decides what the Play services check reports.
 */
package com.torsatra.pigeons

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.io.FileOutputStream

/** The device has Play services, as a phone with the Play Store does, unless a test takes them away. */
@Implements(GoogleApiAvailability::class)
class PlayServicesPresent {
    /**
     * Replaces GoogleApiAvailability.isGooglePlayServicesAvailable in tests that list this shadow;
     * it ignores the context and answers only from the shared flag.
     */
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int =
        if (present) ConnectionResult.SUCCESS else ConnectionResult.SERVICE_MISSING

    companion object {
        var present = true
    }
}

/**
 * What the device does for the app before it runs: the start-up providers of WorkManager and
 * Firebase, a device id, and the video-metadata API stand-in answering on this machine.
 */
object Host {
    /**
     * Started on the first prepare and reused by every later test in the process; only its baseUrl
     * is read here.
     */
    private val videoApi by lazy { videoapi.VideoApiServer().start() }

    fun prepare() {
        val app = RuntimeEnvironment.getApplication()
        // Cleared first, so the getInstance call below opens an empty store for this application.
        resetDatabase()
        // The view models' factory keeps the first test's application: the database is opened
        // here for this one before any view model asks for it.
        MyLoftDatabase.getInstance(app)
        // A new WorkManager for each test's application, as its start-up provider would make.
        val config = Configuration.Builder().setDefaultProcessName(app.packageName).build()
        // setDelegate makes WorkManager calls in the app reach this instance, which is built on
        // the current test's application.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
        // commit writes synchronously, so the URL is stored by the time prepare returns and any
        // screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("video_api_base_url", videoApi.baseUrl).commit()
        // The device runs the manifest's FirebaseInitProvider, which makes the default FirebaseApp.
        FirebaseApp.getApps(app).forEach { it.delete() }
        // Earlier apps are deleted first so the provider can create a new default FirebaseApp for
        // this test's application.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
        // Every device has an ANDROID_ID; Robolectric's starts without one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5e7a1c0d9b2f4a36")
    }

    /**
     * Runs main-looper tasks until none are due; tests call it after each action that posts work.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the launcher activity and follows the screens it opens; returns the last one. */
    fun start(): Activity {
        // setup() takes the activity through create, start, resume and visible before the looper
        // is drained.
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle()
        while (true) {
            // nextStartedActivity also removes the intent it returns, so each started screen is
            // followed once, and the loop ends when the current screen started nothing.
            val next = shadowOf(activity).nextStartedActivity ?: return activity
            val screen = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            // The new activity is built with the started intent, so its extras reach it; earlier
            // activities stay alive.
            activity = Robolectric.buildActivity(screen, next).setup().get()
            idle()
        }
    }

    /**
     * Walks the tree depth-first, skipping hidden subtrees and blank text; TextView subclasses
     * such as Button count as text.
     */
    fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        // coerceAtLeast(1) guards against createBitmap failing on the zero width or height of a
        // decor view that has not been laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
