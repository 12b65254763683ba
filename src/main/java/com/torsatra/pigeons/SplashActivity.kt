/*
 * Gates app start as a splash screen: when Google Play services are present it turns off Firestore
 * disk persistence, runs the ad consent flow, then fetches the Remote Config "update" entry to
 * either show an update dialog or move on to the intro or main screen. The consent and config
 * steps are asynchronous and chained through callbacks, and every consent outcome ends by clearing
 * canStart and calling loadConfig. canStart and the dialog field are also read by onResume, which
 * re-runs loadConfig when the user comes back with no dialog showing. The chosen locale is applied
 * by wrapping the base context.
 */
package com.torsatra.pigeons

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONObject

class SplashActivity : AppCompatActivity() {
    /**
     * This stays true until the consent flow starts. onResume only reloads the config once it is
     * false; while it is true, onResume starts over if Play services have become available.
     */
    private var canStart = true
    private lateinit var form: ConsentForm
    private lateinit var dialog: AlertDialog
    private lateinit var pref: SharedPreferences

    private fun checkConsent() {

        val consentInformation = ConsentInformation.getInstance(this)
        // Users the consent SDK reports as outside the EEA skip the form and go straight to the
        // config check.
        if(!consentInformation.isRequestLocationInEeaOrUnknown){
            canStart =false
            loadConfig()
        }
        else {
            var url: URL? = null
            try {
                url = URL("https://app.termly.io/document/privacy-policy/00000000-0000-0000-0000-000000000000")
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }
            val publisherIds = arrayOf("pub-0000000000000000")
            ConsentInformation.getInstance(this)
                .requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
                    override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                        // User's consent status successfully updated.
                        if (consentStatus == ConsentStatus.UNKNOWN) {
                            // form is a field rather than a local because the listener below calls
                            // form.show() once loading finishes, which is after this assignment
                            // has completed.
                            form = ConsentForm.Builder(this@SplashActivity, url)
                                .withListener(object : ConsentFormListener() {
                                    override fun onConsentFormLoaded() {
                                        form.show()
                                    }

                                    override fun onConsentFormOpened() {

                                    }

                                    override fun onConsentFormClosed(
                                        consentStatus: ConsentStatus?,
                                        userPrefersAdFree: Boolean?
                                    ) {
                                        ConsentInformation.getInstance(this@SplashActivity)
                                            .setTagForUnderAgeOfConsent(false)
                                        ConsentInformation.getInstance(this@SplashActivity)
                                            .consentStatus = consentStatus
                                        canStart = false
                                        loadConfig()
                                    }

                                    // A form that fails to load or show still lets the app
                                    // continue, with the consent status left as it was.
                                    override fun onConsentFormError(errorDescription: String?) {
                                        canStart = false
                                        loadConfig()
                                    }
                                })
                                .withNonPersonalizedAdsOption()
                                .withPersonalizedAdsOption()
                                .build()

                            form.load()
                        } else {
                            canStart = false
                            loadConfig()
                        }
                    }

                    override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                        canStart = false
                        loadConfig()
                    }
                })
        }
    }

    private fun openNextScreen() {
        //Know if the intro was displayed or not.
        if (pref.getBoolean("intro", true)) {
            //Open the IntroActivity.
            startActivity(Intent(this, IntroActivity::class.java))
            //Kill the SplashActivity.
            finish()
        } else {
            //Open the MainActivity.
            startActivity(Intent(this, MainActivity::class.java))
            //Kill the SplashActivity.
            finish()
        }
    }

    /**
     * The override is replaced by the base context's configuration except for uiMode, so it can
     * switch light or dark mode but cannot undo the locale set in attachBaseContext.
     */
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        if (overrideConfiguration != null) {
            val uiMode = overrideConfiguration.uiMode
            overrideConfiguration.setTo(baseContext.resources.configuration)
            overrideConfiguration.uiMode = uiMode
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }


    override fun attachBaseContext(base: Context) {
        // Wraps the base context so resources resolve in the locale chosen through LocaleChanger.
        super.attachBaseContext(com.franmontiel.localechanger.LocaleChanger.configureBaseContext(base))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //check if google play services are available
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        // Without Play services neither consent nor config runs, and the screen waits on
        // makeGooglePlayServicesAvailable; onResume starts over once they are installed.
        if (googleApiAvailability.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            //set the user's cached firestore data not to be persisted to disk
            //Don't let the app crash because of this
            try {
                val db = FirebaseFirestore.getInstance()
                val settings = FirebaseFirestoreSettings.Builder()
                    .setPersistenceEnabled(false)
                    .build()
                db.firestoreSettings = settings
            } catch (e: Exception) {

            }
            checkConsent()
            // checkConsent only starts asynchronous requests or calls loadConfig itself, so
            // canStart is cleared here too, which keeps onResume from restarting the splash.
            canStart = false
        } else {
            //if this device doesn't have google play services
            googleApiAvailability.makeGooglePlayServicesAvailable(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Play services were missing at onCreate and are there now (installed meanwhile): a new
        // splash starts over, so onCreate runs its checks again.
        if (canStart && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
            return
        }
        try {
            // Before showUpdateDialog has run, reading the uninitialized dialog throws and the
            // catch skips the reload, so the first resume after onCreate does nothing here. The
            // update button dismisses the dialog before opening the browser, so returning to the
            // app finds no dialog showing and loadConfig checks again.
            if (!dialog.isShowing && !canStart) {
                loadConfig()
            }
        } catch (ignored: Exception) {
        }

    }

    private fun loadConfig() {

        try {
            pref = PreferenceManager.getDefaultSharedPreferences(this)
            val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(4200)
                .build()
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
            firebaseRemoteConfig.fetchAndActivate()
                .addOnSuccessListener {
                    // "allowed_version" is a comma-separated list; only whether it holds "40" and
                    // the parsed last entry decide. Examples: "38,40" opens the next screen,
                    // "40,41" shows an optional update, "41,42" a required one, and "30,35" opens
                    // the next screen.
                    val updateJson = JSONObject(firebaseRemoteConfig.getString("update"))
                    val allowedVersion = updateJson.getString("allowed_version")
                    val allowedVersions = allowedVersion.split(',')
                    if (allowedVersions.contains("40")) {
                        if (allowedVersions.last().toInt() > 40)
                            showUpdateDialog(false)
                        else
                            openNextScreen()
                    } else if (allowedVersions.last().toInt() >= 40)
                        showUpdateDialog(true)
                    else
                        openNextScreen()

                }
                .addOnFailureListener {
                    // A failed fetch, or any exception while setting it up, opens the next screen
                    // with no update check.
                    openNextScreen()
                }

        } catch (ex: Exception) {
            openNextScreen()
        }
    }


    /**
     * A required update's dialog cannot be cancelled and has no skip button.
     */
    private fun showUpdateDialog(required: Boolean) {
        val updateDialog = MaterialAlertDialogBuilder(this, R.style.DialogTheme)
        updateDialog.setTitle(getString(R.string.update))
            .setIcon(R.drawable.ic_action_info)
        if (required)
            updateDialog.setMessage(getString(R.string.new_required_update))

        else {
            updateDialog.setMessage(getString(R.string.new_update))
        }

        // The update URL is read again from the "update" entry at click time rather than kept from
        // loadConfig.
        updateDialog.setPositiveButton(getString(R.string.update)) { _, _ ->
            val updateJson = JSONObject(FirebaseRemoteConfig.getInstance().getString("update"))
            val uri = Uri.parse(updateJson.getString("url_update"))

            val launchBrowser = Intent(Intent.ACTION_VIEW, uri)
            startActivity(launchBrowser)
        }

        if (required) {
            // A required update therefore never opens the next screen; the update button dismisses
            // the dialog, and onResume brings it back through loadConfig while the config still
            // asks for it.
            updateDialog.setCancelable(false)
        } else {
            // Skipping cancels the dialog, and the cancel listener opens the next screen.
            updateDialog.setNegativeButton(getString(R.string.skip)) { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.cancel()
            }
                .setCancelable(true)
                .setOnCancelListener {
                    // Cancelling with back or outside touch also leads to the next screen.
                    openNextScreen()
                }
        }
        // The shown dialog is kept for onResume, which reloads the config only once it is no
        // longer showing.
        dialog = updateDialog.show()

    }
}
