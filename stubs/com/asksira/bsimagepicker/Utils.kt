// Stand-in for BSImagePicker's Utils (com.asksira.android:bsimagepicker, not served by the
// registry): dp to pixels with the system display density.
package com.asksira.bsimagepicker

import android.content.res.Resources

object Utils {
    @JvmStatic
    fun dp2px(dp: Int): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)
}
