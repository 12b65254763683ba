// Stand-in for LocaleChanger's ActivityRecreationHelper (not served by the registry): recreates
// the activity so that it picks up the locale just set.
package com.franmontiel.localechanger.utils

import android.app.Activity

object ActivityRecreationHelper {
    @JvmStatic
    fun recreate(activity: Activity?, animate: Boolean) {
        // animate is ignored here; the library fades between the old and new activity when it is
        // true.
        activity?.recreate()
    }
}
