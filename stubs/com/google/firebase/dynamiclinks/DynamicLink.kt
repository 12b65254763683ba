// Stand-in for com.google.firebase.dynamiclinks.DynamicLink (its server cannot be reached): the
// builder makes the long form of a dynamic link locally, prefix?link=<deep link>&apn=<package>
// [&st=<title>&sd=<description>&si=<image>], and gives it as the "short" link.
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.standin.StandIn

class DynamicLink private constructor() {

    class Builder internal constructor() {
        private var link: Uri? = null
        private var domainUriPrefix: String? = null
        private var android: AndroidParameters? = null
        private var social: SocialMetaTagParameters? = null

        fun setLink(link: Uri): Builder = also { this.link = link }

        fun setDomainUriPrefix(domainUriPrefix: String): Builder = also { this.domainUriPrefix = domainUriPrefix }

        fun setAndroidParameters(androidParameters: AndroidParameters): Builder = also { android = androidParameters }

        fun setSocialMetaTagParameters(socialMetaTagParameters: SocialMetaTagParameters): Builder =
            also { social = socialMetaTagParameters }

        /** Fails with IllegalArgumentException when the link or the prefix is missing. */
        fun buildShortDynamicLink(@ShortDynamicLink.Suffix suffix: Int): Task<ShortDynamicLink> {
            // The suffix is ignored here. The real library asks the server for an UNGUESSABLE or
            // SHORT path according to it.
            val deepLink = link
            val prefix = domainUriPrefix
            if (deepLink == null || prefix == null)
                return StandIn.fail(IllegalArgumentException("A dynamic link needs setLink and setDomainUriPrefix"))
            val uri = Uri.parse(prefix).buildUpon().appendQueryParameter("link", deepLink.toString())
            android?.packageName?.let { uri.appendQueryParameter("apn", it) }
            social?.title?.let { uri.appendQueryParameter("st", it) }
            social?.description?.let { uri.appendQueryParameter("sd", it) }
            social?.imageUrl?.let { uri.appendQueryParameter("si", it.toString()) }
            val built = uri.build()
            // This result carries only shortLink. The real one also gives a preview link and the
            // server's warnings.
            return StandIn.succeed(object : ShortDynamicLink {
                override val shortLink: Uri = built
            })
        }
    }

    /** Opens the link in this app: the package is the running application's. */
    class AndroidParameters private constructor(internal val packageName: String?) {
        class Builder {
            fun build(): AndroidParameters = AndroidParameters(StandIn.context()?.packageName)
        }
    }

    class SocialMetaTagParameters private constructor(
        internal val title: String?,
        internal val description: String?,
        internal val imageUrl: Uri?
    ) {
        class Builder {
            private var title: String? = null
            private var description: String? = null
            private var imageUrl: Uri? = null

            fun setTitle(title: String): Builder = also { this.title = title }

            fun setDescription(description: String): Builder = also { this.description = description }

            fun setImageUrl(imageUrl: Uri): Builder = also { this.imageUrl = imageUrl }

            fun build(): SocialMetaTagParameters = SocialMetaTagParameters(title, description, imageUrl)
        }
    }
}
