// Stand-in for Firebase Authentication's UserProfileChangeRequest (firebase-auth is not served by
// the registry): the profile change given to FirebaseUser.updateProfile (display name only).
package com.google.firebase.auth

class UserProfileChangeRequest private constructor(val displayName: String?, internal val displayNameSet: Boolean) {

    class Builder {
        private var displayName: String? = null
        private var displayNameSet = false

        fun setDisplayName(displayName: String?): Builder {
            this.displayName = displayName
            displayNameSet = true
            return this
        }

        fun build(): UserProfileChangeRequest = UserProfileChangeRequest(displayName, displayNameSet)
    }
}
