// Stand-in for AppIntro's model.SliderPage (com.github.paolorotolo:appintro, whose served 4.1.0
// lacks it and needs the old support library): the title, description, image and background
// colour of one intro slide.
package com.github.paolorotolo.appintro.model

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * Holds no title or description colours or typefaces, which AppIntro's SliderPage also has.
 */
class SliderPage(
    var title: CharSequence? = null,
    var description: CharSequence? = null,
    @DrawableRes var imageDrawable: Int = 0,
    @ColorInt var bgColor: Int = 0
)
