// Stand-in for com.google.firebase.dynamiclinks.FirebaseDynamicLinks (its server cannot be
// reached, so no short links can be made or resolved): builds links locally and reads them back
// from the intents that open the app. See DynamicLink.Builder for the link's form.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.standin.StandIn

class FirebaseDynamicLinks private constructor() {

    fun createDynamicLink(): DynamicLink.Builder = DynamicLink.Builder()

    /**
     * The deep link the intent carries: the "link" parameter of a link built here, otherwise the
     * intent's data itself (the deep link opened directly). The result's link is null when the
     * intent has no hierarchical data.
     */
    fun getDynamicLink(intent: Intent?): Task<PendingDynamicLinkData> {
        val data = intent?.data
        val link = if (data == null || !data.isHierarchical) null
        else data.getQueryParameter("link")?.let { Uri.parse(it) } ?: data
        // The result is never null here, and plain intent data counts as the link, while Firebase
        // Dynamic Links gives null when the intent holds no dynamic link.
        return StandIn.succeed(PendingDynamicLinkData(link))
    }

    companion object {
        private val shared by lazy { FirebaseDynamicLinks() }

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = shared
    }
}
