/*
 * Shows a four-slide onboarding with the skip button and the status bar hidden. Done and skip both
 * lead to completeIntro. completeIntro stores "intro" as false in the default preferences, starts
 * MainActivity and finishes this activity, so back does not return to the slides. The context is
 * wrapped by LocaleChanger, and applyOverrideConfiguration replaces any override with the base
 * resources' configuration while keeping the requested uiMode.
 */
package com.torsatra.pigeons

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.fragment.app.Fragment
import com.github.paolorotolo.appintro.AppIntro2
import com.github.paolorotolo.appintro.AppIntroFragment
import com.github.paolorotolo.appintro.model.SliderPage

class IntroActivity : AppIntro2() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showSkipButton(false)
        showStatusBar(false)
        addSlide(AppIntroFragment.newInstance(SliderPage(
                getString(R.string.welcome),
                getString(R.string.intro_database),
                R.drawable.ic_intro_list,
                Color.parseColor("#00bfff")
        )))
        addSlide(AppIntroFragment.newInstance(SliderPage(
                getString(R.string.alarm),
                getString(R.string.intro_alarm),
                R.drawable.ic_intro_notification,
                Color.parseColor("#ffa726")
        )))
        addSlide(AppIntroFragment.newInstance(SliderPage(
                getString(R.string.store), getString(R.string.intro_store),
                R.drawable.ic_intro_market,
                Color.parseColor("#9575cd")
        )))
        addSlide(AppIntroFragment.newInstance(SliderPage(
                getString(R.string.sync),
                getString(R.string.intro_sync),
                R.drawable.ic_intro_sync,
                Color.parseColor("#32cd32")
        )))
    }

    private fun completeIntro() {
        //don't show the intro again
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putBoolean("intro", false).apply()

        //Open the app
        startActivity(Intent(this@IntroActivity, MainActivity::class.java))
        finish()
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        completeIntro()
    }

    override fun onSkipPressed(currentFragment: Fragment?) {
        super.onSkipPressed(currentFragment)
        completeIntro()
    }

    /**
     * setTo copies every field of the base configuration, including the locale set through
     * LocaleChanger, into the override. The saved uiMode is then put back so that only the
     * day/night mode comes from the override.
     */
    override fun applyOverrideConfiguration(newConfig: Configuration?) {
        if (newConfig != null) {
            val uiMode = newConfig.uiMode
            newConfig.setTo(baseContext.resources.configuration)
            newConfig.uiMode = uiMode
        }
        super.applyOverrideConfiguration(newConfig)
    }

    override fun attachBaseContext(base: Context) {
        // Every resource lookup in this activity, including the slide strings, then uses the
        // locale configured by LocaleChanger.
        super.attachBaseContext(com.franmontiel.localechanger.LocaleChanger.configureBaseContext(base))
    }

}
