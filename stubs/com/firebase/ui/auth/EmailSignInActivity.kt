// Part of the stand-in for FirebaseUI auth (not usable from the registry): the e-mail sign-in
// screen, views built in code. The user types an e-mail, a password and, for a new account, a
// name. A known e-mail signs in (the password must match); an unknown one creates the local
// account through the FirebaseAuth stand-in. Success finishes with RESULT_OK; Back cancels.
package com.firebase.ui.auth

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.firebase.auth.AuthStore
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest

class EmailSignInActivity : Activity() {

    private lateinit var email: EditText
    private lateinit var name: EditText
    private lateinit var password: EditText
    private lateinit var error: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        val theme = intent.getIntExtra(EXTRA_THEME, 0)
        if (theme != 0) setTheme(theme)
        super.onCreate(savedInstanceState)
        title = "Sign in with email"

        val pad = (16 * resources.displayMetrics.density).toInt()
        val form = LinearLayout(this)
        form.orientation = LinearLayout.VERTICAL
        form.setPadding(pad, pad, pad, pad)

        val heading = TextView(this)
        heading.text = "Sign in with email"
        heading.textSize = 20f
        form.addView(heading)

        email = field("Email", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        name = field("First & last name (new account)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
        password = field("Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        form.addView(email)
        form.addView(name)
        form.addView(password)

        error = TextView(this)
        error.setTextColor(0xFFB00020.toInt())
        form.addView(error)

        val signIn = Button(this)
        signIn.text = "Sign in"
        signIn.gravity = Gravity.CENTER
        signIn.setOnClickListener { signIn() }
        form.addView(signIn)

        val scroll = ScrollView(this)
        scroll.addView(form)
        setContentView(scroll)
    }

    private fun field(hint: String, type: Int): EditText {
        val field = EditText(this)
        field.hint = hint
        field.inputType = type
        field.setSingleLine()
        return field
    }

    private fun signIn() {
        val address = email.text.toString().trim()
        val secret = password.text.toString()
        val auth = FirebaseAuth.getInstance()
        if (AuthStore.findByEmail(address) != null) {
            auth.signInWithEmailAndPassword(address, secret).addOnCompleteListener(this) { task ->
                if (task.isSuccessful) done() else error.text = task.exception?.message
            }
        } else {
            val typed = name.text.toString().trim()
            val displayName = if (typed.isNotEmpty()) typed else address.substringBefore('@')
            auth.createUserWithEmailAndPassword(address, secret).addOnCompleteListener(this) { task ->
                val user = if (task.isSuccessful) task.result?.user else null
                if (user != null) {
                    user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(displayName).build())
                        .addOnCompleteListener(this) { done() }
                } else {
                    error.text = task.exception?.message
                }
            }
        }
    }

    private fun done() {
        // The result carries no Intent data, so there is no IdpResponse; FirebaseUI's sign-in flow
        // puts one in the result Intent.
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        const val EXTRA_THEME = "com.firebase.ui.auth.theme"
    }
}
