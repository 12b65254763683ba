// Stand-in for AppIntro's AppIntroFragment (the served AppIntro 4.1.0 needs the old support
// library): one slide, built in code: title, image and description in white on the slide's
// background colour.
package com.github.paolorotolo.appintro

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.paolorotolo.appintro.model.SliderPage

class AppIntroFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val context = requireContext()
        val pad = (24 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        root.setPadding(pad, pad, pad, pad * 3)
        root.setBackgroundColor(args.getInt(ARG_BG_COLOR))

        val title = TextView(context)
        title.text = args.getCharSequence(ARG_TITLE)
        title.textSize = 28f
        title.setTextColor(Color.WHITE)
        title.gravity = Gravity.CENTER
        root.addView(title)

        val image = ImageView(context)
        val drawable = args.getInt(ARG_DRAWABLE)
        if (drawable != 0) image.setImageResource(drawable)
        image.setPadding(0, pad, 0, pad)
        root.addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        val description = TextView(context)
        description.text = args.getCharSequence(ARG_DESC)
        description.textSize = 16f
        description.setTextColor(Color.WHITE)
        description.gravity = Gravity.CENTER
        root.addView(description)
        return root
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_DESC = "desc"
        private const val ARG_DRAWABLE = "drawable"
        private const val ARG_BG_COLOR = "bg_color"

        @JvmStatic
        fun newInstance(sliderPage: SliderPage): AppIntroFragment {
            val args = Bundle()
            args.putCharSequence(ARG_TITLE, sliderPage.title)
            args.putCharSequence(ARG_DESC, sliderPage.description)
            args.putInt(ARG_DRAWABLE, sliderPage.imageDrawable)
            // Only the title, description, image and background are passed on. The real
            // newInstance also carries the page's title and description colours and typefaces, so
            // in this stub both texts are always white.
            args.putInt(ARG_BG_COLOR, sliderPage.bgColor)
            val fragment = AppIntroFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
