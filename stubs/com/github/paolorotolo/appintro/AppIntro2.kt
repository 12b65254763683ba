// Stand-in for AppIntro's AppIntro2 (the served AppIntro 4.1.0 needs the old support library): an
// activity holding the slides added with addSlide in a ViewPager, over a bar with Skip, the page
// dots and Next (Done on the last slide), views built in code. Skip calls onSkipPressed and Done
// calls onDonePressed, each with the slide shown; subclasses override them.
package com.github.paolorotolo.appintro

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

open class AppIntro2 : AppCompatActivity() {

    private val slides = ArrayList<Fragment>()
    private lateinit var pager: ViewPager
    private lateinit var skip: Button
    private lateinit var next: Button
    private lateinit var dots: TextView
    private var skipShown = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        pager = ViewPager(this)
        pager.id = PAGER_ID // fixed, so that the slides restored after recreation find their container
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment = slides[position]
            override fun getCount(): Int = slides.size
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = updateBar()
        })

        skip = barButton("SKIP")
        skip.setOnClickListener { onSkipPressed(currentSlide()) }
        next = barButton("NEXT")
        // Next moves on with no check. The real library first asks a slide that implements
        // ISlidePolicy whether the user may leave it, and reports each page change through
        // onSlideChanged. This stub has neither.
        next.setOnClickListener {
            if (pager.currentItem < slides.size - 1) pager.currentItem = pager.currentItem + 1
            else onDonePressed(currentSlide())
        }
        dots = TextView(this)
        dots.setTextColor(Color.WHITE)
        dots.gravity = Gravity.CENTER

        val bar = LinearLayout(this)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.addView(skip, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(dots, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(next, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        val root = FrameLayout(this)
        root.addView(pager, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(bar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(root)
        updateBar()
    }

    private fun barButton(text: String): Button {
        val button = Button(this)
        button.text = text
        button.setTextColor(Color.WHITE)
        button.setBackgroundColor(Color.TRANSPARENT)
        return button
    }

    private fun currentSlide(): Fragment? = slides.getOrNull(pager.currentItem)

    private fun updateBar() {
        val last = pager.currentItem >= slides.size - 1
        next.text = if (last) "DONE" else "NEXT"
        skip.visibility = if (skipShown && !last) View.VISIBLE else View.INVISIBLE
        // The page indicator here is plain text. The real library draws dot views, whose colours
        // setIndicatorColor can change.
        dots.text = slides.indices.joinToString(" ") { if (it == pager.currentItem) "●" else "○" }
    }

    fun addSlide(fragment: Fragment) {
        slides.add(fragment)
        pager.adapter?.notifyDataSetChanged()
        updateBar()
    }

    fun showSkipButton(showButton: Boolean) {
        skipShown = showButton
        updateBar()
    }

    fun showStatusBar(isVisible: Boolean) {
        if (isVisible) window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    open fun onSkipPressed(currentFragment: Fragment?) {}

    open fun onDonePressed(currentFragment: Fragment?) {}

    private companion object {
        /** Above the ids View.generateViewId hands out in practice, below the resource ids. */
        const val PAGER_ID = 0x00FFFF01
    }
}
