// Stand-in for FirebaseUI's AuthUI (com.firebaseui:firebase-ui-auth is not usable from the
// registry): the sign-in intent builder. Only the e-mail provider exists; build() gives an Intent
// for EmailSignInActivity, which signs in or creates a local account through the FirebaseAuth
// stand-in. Smart Lock is accepted and ignored; the theme is applied to that activity.
package com.firebase.ui.auth

import android.content.Intent
import androidx.annotation.StyleRes

class AuthUI private constructor() {

    class IdpConfig private constructor(val providerId: String) {

        class EmailBuilder {
            fun build(): IdpConfig = IdpConfig(EMAIL_PROVIDER)
        }
    }

    inner class SignInIntentBuilder {
        private var providers: List<IdpConfig> = listOf(IdpConfig.EmailBuilder().build())
        private var theme = 0

        fun setAvailableProviders(idpConfigs: List<IdpConfig>): SignInIntentBuilder {
            // Any provider other than e-mail throws here; FirebaseUI also offers Google, phone and
            // other providers.
            require(idpConfigs.all { it.providerId == EMAIL_PROVIDER }) { "only the e-mail provider is available" }
            providers = idpConfigs
            return this
        }

        fun setTheme(@StyleRes theme: Int): SignInIntentBuilder {
            this.theme = theme
            return this
        }

        /**
         * Both flags are ignored; in FirebaseUI they turn on Smart Lock credential saving and
         * sign-in hints.
         */
        fun setIsSmartLockEnabled(enableCredentials: Boolean, enableHints: Boolean): SignInIntentBuilder = this

        fun build(): Intent = Intent(com.google.firebase.auth.AuthStore.appContext(), EmailSignInActivity::class.java)
            .putExtra(EmailSignInActivity.EXTRA_THEME, theme)
    }

    fun createSignInIntentBuilder(): SignInIntentBuilder = SignInIntentBuilder()

    companion object {
        const val EMAIL_PROVIDER = "password"
        private val instance = AuthUI()

        @JvmStatic
        fun getInstance(): AuthUI = instance
    }
}
