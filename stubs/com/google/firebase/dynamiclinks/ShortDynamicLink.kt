// Stand-in for com.google.firebase.dynamiclinks.ShortDynamicLink (its server cannot be reached):
// the result of DynamicLink.Builder.buildShortDynamicLink; here the link is the long form.
package com.google.firebase.dynamiclinks

import android.net.Uri

interface ShortDynamicLink {
    val shortLink: Uri

    /** How the server would shorten the link; the stand-in gives the long form either way. */
    @Retention(AnnotationRetention.SOURCE)
    annotation class Suffix {
        companion object {
            const val UNGUESSABLE = 1
            const val SHORT = 2
        }
    }
}
