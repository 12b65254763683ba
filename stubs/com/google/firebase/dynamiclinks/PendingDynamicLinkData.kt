// Stand-in for com.google.firebase.dynamiclinks.PendingDynamicLinkData (its server cannot be
// reached): the deep link read from the intent that opened the app.
package com.google.firebase.dynamiclinks

import android.net.Uri

class PendingDynamicLinkData internal constructor(val link: Uri?)
