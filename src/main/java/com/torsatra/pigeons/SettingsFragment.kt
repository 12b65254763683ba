/*
 * A settings screen that stores user choices in the host MainActivity's preferences and manages
 * the signed-in Firebase email account. onViewCreated must run first, because it sets parent and
 * prefsEditor, which every click handler, dialog and onResume depend on. Switch rows and day-count
 * labels write straight to preferences, and the time picker also reschedules a daily repeating
 * broadcast. Account dialogs reauthenticate where needed, call Firebase, then reload the user and
 * pass it to bindProfileViews, which switches between the profile and login sections. toggleSync
 * and sign-out additionally touch the pair, pigeon and task data held by the activity.
 */
package com.torsatra.pigeons

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.InputType
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.firebase.ui.auth.AuthUI
import com.franmontiel.localechanger.LocaleChanger
import com.franmontiel.localechanger.utils.ActivityRecreationHelper
import com.google.ads.consent.ConsentInformation
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.functions.FirebaseFunctions

import es.dmoral.toasty.Toasty.error
import es.dmoral.toasty.Toasty.success
import es.dmoral.toasty.Toasty.warning

import java.io.File
import java.util.Calendar
import java.util.Locale

class SettingsFragment : Fragment() {
    /**
     * A single editor from parent.pref.edit(), created in onViewCreated and reused by every
     * handler; each put is followed by apply(). Because apply() updates the in-memory preferences
     * at once, later reads of parent.pref see the new values right away.
     */
    private lateinit var prefsEditor: SharedPreferences.Editor
    /**
     * Set in onViewCreated by casting the host activity, so this fragment only works inside
     * MainActivity. It supplies mAuth, pref, the DB objects, the view models and recreate().
     */
    lateinit var parent: MainActivity
    /**
     * Only assigned by setLoadingVisible(true). Dismissing it through setLoadingVisible(false)
     * before any true call would throw, because the lateinit property is still unset.
     */
    private lateinit var loadingDialog: AlertDialog

    /**
     * Builds a dialog with three masked fields: current, new and repeated password. On OK it
     * checks lengths and that the two new entries match. It then reauthenticates with the user's
     * email and the old password, updates the password, and finally reloads the user so
     * bindProfileViews shows fresh data. Each failure path shows a toast and stops.
     */
    private fun showChangePasswordDialog() {
        val builder = MaterialAlertDialogBuilder(requireActivity())
        builder.setTitle(getString(R.string.change_password))

        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // The same lp instance is shared by the container and all three fields, so these margins
        // apply to each of them.
        lp.setMargins(4, 4, 4, 4)

        // Each view gets a ContextThemeWrapper with MainTheme so its styling comes from that theme
        // rather than directly from the activity context.
        val layout = LinearLayout(ContextThemeWrapper(activity, R.style.MainTheme))
        val oldPassword = EditText(ContextThemeWrapper(activity, R.style.MainTheme))
        val newPassword = EditText(ContextThemeWrapper(activity, R.style.MainTheme))
        val reNewPassword = EditText(ContextThemeWrapper(activity, R.style.MainTheme))

        layout.layoutParams = lp
        oldPassword.layoutParams = lp
        newPassword.layoutParams = lp
        reNewPassword.layoutParams = lp

        layout.orientation = LinearLayout.VERTICAL

        oldPassword.hint = getString(R.string.current_password)
        newPassword.hint = getString(R.string.new_password)
        reNewPassword.hint = getString(R.string.repeat_password)

        // Shows dots instead of the typed characters in each password field.
        oldPassword.transformationMethod = PasswordTransformationMethod.getInstance()
        newPassword.transformationMethod = PasswordTransformationMethod.getInstance()
        reNewPassword.transformationMethod = PasswordTransformationMethod.getInstance()

        layout.addView(oldPassword)
        layout.addView(newPassword)
        layout.addView(reNewPassword)

        builder.setView(layout)
        builder.setPositiveButton(
            getString(R.string.ok)
        ) { _, _ ->
            if (oldPassword.text.isEmpty() || oldPassword.text.length < 6 || newPassword.text.isEmpty() || newPassword.text.length < 6 || reNewPassword.text.isEmpty() || reNewPassword.text.length < 6) {
                // Reached when any field has fewer than six characters; an empty field has zero.
                // For example, "abc12" (five characters) lands here. The button has already closed
                // the dialog, so the user must reopen it to try again.
                error(
                    parent, getString(R.string.invalid_password), Toast.LENGTH_SHORT
                ).show()
                return@setPositiveButton
            }
            // toString() turns both Editables into plain strings, so only the typed text is
            // compared.
            if (newPassword.text.toString() != reNewPassword.text.toString()) {
                error(
                    parent, getString(R.string.password_mismatch), Toast.LENGTH_SHORT
                ).show()
                return@setPositiveButton
            }
            // Reauthentication needs an email credential made from the account's email and the
            // current password the user typed.
            val credential = EmailAuthProvider.getCredential(
                parent.mAuth.currentUser
                    ?.email.toString(), oldPassword.text.toString()
            )
            // Firebase requires a recent sign-in before a password change, so updatePassword only
            // runs inside a successful reauthentication. When no user is signed in, the safe calls
            // skip the whole chain without any message.
            parent.mAuth.currentUser
                ?.reauthenticateAndRetrieveData(credential)
                ?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // The password update is chained on the reauthentication result; a failure
                        // here shows updated_failed, not incorrect_password.
                        parent.mAuth.currentUser !!.updatePassword(newPassword.text.toString())
                            .addOnSuccessListener {
                                // The reload refreshes the cached user before the views are
                                // rebound. The success toast below does not wait for the reload.
                                parent.mAuth.currentUser !!
                                    .reload()
                                    .addOnSuccessListener {
                                        bindProfileViews(parent.mAuth.currentUser)
                                    }
                                success(
                                    parent,
                                    getString(
                                        R.string.updated_success,
                                    ),
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                            .addOnFailureListener {
                                warning(
                                    parent, getString(R.string.updated_failed), Toast.LENGTH_SHORT
                                ).show()
                            }
                    } else {
                        // Shown for every failed reauthentication, whether the cause is a wrong
                        // password or some other error.
                        warning(
                            parent, getString(R.string.incorrect_password), Toast.LENGTH_SHORT
                        ).show()
                    }
                }
        }
        builder.setNegativeButton(
            getString(R.string.cancel), ChangePasswordCancelListener
        )
        builder.show()
    }

    /**
     * Asks for a new display name, prefilled with the current one and fully selected so typing
     * replaces it. OK sends a profile change request containing only the display name. On success
     * the user is reloaded and rebound; on failure a warning is shown.
     */
    private fun showChangeUsernameDialog() {
        val builder = MaterialAlertDialogBuilder(requireActivity())
        builder.setTitle(getString(R.string.enter_new_username))
        val input = EditText(ContextThemeWrapper(activity, R.style.MainTheme))
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )
        input.layoutParams = params
        // The margins are set after params is assigned to input, but it is the same object, so
        // they still take effect.
        params.setMargins(8, 8, 8, 8)
        input.hint = getString(R.string.username)
        input.setText(
            parent.mAuth.currentUser
                !!.displayName.toString()
        )
        input.selectAll()
        builder.setView(input)
        builder.setPositiveButton(
            getString(R.string.ok)
        ) { _, _ ->
            val profileChangeRequest = UserProfileChangeRequest.Builder()
                .setDisplayName(input.text.toString())
                .build()
            // Uses the same pattern as the password dialog: update, then reload, then rebind, so
            // the username and the navigation header show the new name.
            parent.mAuth.currentUser !!
                .updateProfile(profileChangeRequest)
                .addOnSuccessListener {
                    parent.mAuth.currentUser !!
                        .reload()
                        .addOnSuccessListener {
                            bindProfileViews(parent.mAuth.currentUser)
                        }
                    success(
                        parent,
                        getString(
                            R.string.updated_success,
                        ),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                .addOnFailureListener {
                    warning(
                        parent, getString(R.string.updated_failed), Toast.LENGTH_SHORT
                    ).show()
                }
        }
        builder.setNegativeButton(
            getString(R.string.cancel), ChangeUsernameCancelListener
        )
        builder.show()
    }

    /**
     * Runs only when online; offline the switch is set back. It saves the switch state first, even
     * if no one is signed in. When the user is signed in and sync is on, every pair, pigeon and
     * task with state 0 is set to state 1, and the activity is recreated.
     */
    private fun toggleSync() {
        if (AppUtils.isNetworkConnected(parent)) {
            // The loading dialog covers the screen while the records are rewritten.
            setLoadingVisible(true)

            val syncSwitch = requireView().findViewById<Switch>( R.id.sync_switch)
            // The switch has already been flipped at this point, either by the row handler or by
            // the switch itself, so its checked state is the user's new choice.
            prefsEditor.putBoolean(
                "sync_state", syncSwitch.isChecked
            )
            prefsEditor.apply()
            if (parent.mAuth.currentUser != null) {
                // The value just applied is read back from parent.pref. It is the same state
                // written above, since the editor came from parent.pref.
                if (parent.pref.getBoolean("sync_state", false)) {
                    // Only records with state 0 are changed to 1 and saved through their view
                    // model; records in any other state keep their state. The same rule is applied
                    // to pigeons and tasks below.
                    val pairs = parent.pairsDB.getRecentPairs()
                    for (pair in pairs) {
                        if (pair.state == 0) {
                            pair.state = 1
                            parent.pairsViewModel.updatePair(pair)
                        }
                    }
                    val pigeons = parent.pigeonsDB.getPigeonsToSync()
                    for (pigeon in pigeons) {
                        if (pigeon.state == 0) {
                            pigeon.state = 1
                            parent.pigeonsViewModel.updatePigeon(pigeon)
                        }
                    }
                    val tasks = parent.tasksDB.getAllTasks()
                    for (task in tasks) {
                        if (task.state == 0) {
                            task.state = 1
                            parent.tasksViewModel.update(task)
                        }
                    }
                    // The loading dialog is dismissed before recreate() so that it is not left
                    // attached to the activity being rebuilt.
                    setLoadingVisible(false)
                    parent.recreate()
                    return
                }
            }
            // Reached when no one is signed in or sync was turned off. In that case only the
            // stored flag has changed.
            setLoadingVisible(false)
        } else {
            // The tap is undone, so the switch keeps showing the stored state
            requireView().findViewById<Switch>( R.id.sync_switch).isChecked =
                parent.pref.getBoolean("sync_state", false)
            Snackbar.make(
                requireView().findViewById<ScrollView>( R.id.snack_root),
                getString(R.string.connection_error),
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_settings, container, false
        )
    }

    /**
     * Refreshes everything that can change while the screen is away, including a sign-in finished
     * in the FirebaseUI activity. The sync switch is only restored when someone is signed in.
     */
    override fun onResume() {
        super.onResume()
        if (parent.mAuth.currentUser != null) {
            requireView().findViewById<Switch>( R.id.sync_switch).isChecked =
                parent.pref.getBoolean("sync_state", false)
        }
        // The label format is "<title> (<n> <day>)". With nothing stored, the default is 4, so it
        // reads "<title> (4 <day>)". The defaults 4, 16, 26 and 30 used here must match those in
        // the counter dialogs below.
        requireView().findViewById<TextView>( R.id.activated_days).text =
            getString(R.string.notify_activated_after) + " (" + parent.pref.getInt(
                "notify_activated_after",
                4
            )
                .toString() + ' ' + getString(
                R.string.day
            ) + ')'
        requireView().findViewById<TextView>( R.id.hatched_days).text =
            getString(R.string.notify_hatched_after) + " (" + parent.pref.getInt(
                "notify_hatched_after",
                16
            )
                .toString() + ' ' + getString(
                R.string.day
            ) + ')'
        requireView().findViewById<TextView>( R.id.wear_ring_days).text =
            getString(R.string.notify_wear_ring_after) + " (" + parent.pref.getInt(
                "notify_wear_ring_after",
                26
            )
                .toString() + ' ' + getString(
                R.string.day
            ) + ')'
        requireView().findViewById<TextView>( R.id.delete_days).text =
            getString(R.string.delete_pairs_after) + " (" + parent.pref.getInt(
                "delete_days_for_expired_pairs", 30
            )
                .toString() + ' ' + getString(
                R.string.day
            ) + ')'
        // Rebinding on every resume lets a sign-in or sign-out done elsewhere show up here.
        bindProfileViews(parent.mAuth.currentUser)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // parent and prefsEditor must be set before anything else, because every listener
        // registered below reads them.
        parent = activity as MainActivity
        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).title = getString(R.string.action_settings)
        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).menu.clear()
        val navigationView = parent.findViewById<NavigationView>(R.id.nav_view)
        // Marks the drawer item at position 5 as the current screen, so this depends on the order
        // of the navigation menu.
        navigationView.menu.getItem(5).isChecked = true
        prefsEditor = parent.pref.edit()
        val activatedSwitch = view.findViewById<Switch>( R.id.activated_switch)
        // The three alarm switches default to on when no preference is stored, and night mode
        // defaults to off.
        activatedSwitch.isChecked = parent.pref.getBoolean("active_alarm_state", true)
        val hatchedSwitch = view.findViewById<Switch>( R.id.hatched_switch)
        hatchedSwitch.isChecked = parent.pref.getBoolean("hatched_alarm_state", true)
        val wearingRingSwitch = view.findViewById<Switch>( R.id.wearing_ring_switch)
        wearingRingSwitch.isChecked = parent.pref.getBoolean("wearing_ring_alarm_state", true)
        val nightModeSwitch = view.findViewById<Switch>( R.id.night_mode)
        nightModeSwitch.isChecked = parent.pref.getBoolean("night_mode", false)
        // The alarm time defaults to 14:00 when no value is stored.
        var hour = parent.pref.getInt("hour", 14)
        val minute = parent.pref.getInt("minute", 0)
        // Show the stored 24-hour time on a 12-hour clock
        var amPm = "AM"
        // Worked values: 0 becomes 12 AM, 9 stays 9 AM, 12 becomes 12 PM, and 14 becomes 2 PM.
        if (hour == 0) {
            hour += 12
            amPm = "AM"
        } else if (hour == 12) {
            amPm = "PM"
        } else if (hour > 12) {
            hour -= 12
            amPm = "PM"
        }
        val timeText = view.findViewById<TextView>( R.id.time)
        // Minutes below 10 get a leading zero, so 14 and 5 show as "2:05 PM".
        timeText.text =
            hour.toString() + ':' + (if (minute < 10) "0$minute" else minute.toString()) + ' ' + amPm
        val consentInformation = ConsentInformation.getInstance(parent)
        // The consent card stays hidden unless the consent SDK reports the location as inside the
        // EEA or unknown.
        if (consentInformation.isRequestLocationInEeaOrUnknown) {
            val consentRoot = view.findViewById<MaterialCardView>( R.id.consent_root)
            consentRoot.visibility = View.VISIBLE
        }
        // Reports this screen to Analytics, using the class's simple name as both the screen name
        // and the class override.
        FirebaseAnalytics.getInstance(parent).setCurrentScreen(
            parent, SettingsFragment::class.java.simpleName, SettingsFragment::class.java.simpleName
        )
        (view.findViewById<RelativeLayout>( R.id.sync_switch_root)).setOnClickListener {
            // A tap on the row has to flip the switch by hand. A tap on the switch itself (handled
            // below) has already flipped it. Either way, toggleSync then sees the new state.
            requireView().findViewById<Switch>( R.id.sync_switch).isChecked =
                !requireView().findViewById<Switch>( R.id.sync_switch).isChecked
            toggleSync()
        }
        view.findViewById<Switch>( R.id.sync_switch).setOnClickListener {
            toggleSync()
        }
        // The row-and-switch pair pattern repeats for each toggle below. The row flips the switch
        // and then stores the value, while the switch only stores, because its own click has
        // already changed isChecked.
        view.findViewById<ConstraintLayout>( R.id.activated_switch_root).setOnClickListener {
            requireView().findViewById<Switch>( R.id.activated_switch).isChecked =
                !requireView().findViewById<Switch>( R.id.activated_switch).isChecked
            prefsEditor.putBoolean(
                "active_alarm_state", requireView().findViewById<Switch>( R.id.activated_switch).isChecked
            )
                .apply()
        }
        view.findViewById<Switch>( R.id.activated_switch)
            .setOnClickListener {
                prefsEditor.putBoolean(
                    "active_alarm_state", requireView().findViewById<Switch>( R.id.activated_switch).isChecked
                )
                    .apply()
            }
        view.findViewById<ConstraintLayout>( R.id.hatched_switch_root).setOnClickListener {
            requireView().findViewById<Switch>( R.id.hatched_switch).isChecked =
                !requireView().findViewById<Switch>( R.id.hatched_switch).isChecked
            prefsEditor.putBoolean(
                "hatched_alarm_state", requireView().findViewById<Switch>( R.id.hatched_switch).isChecked
            )
                .apply()
        }
        view.findViewById<Switch>( R.id.hatched_switch)
            .setOnClickListener {
                prefsEditor.putBoolean(
                    "hatched_alarm_state", requireView().findViewById<Switch>( R.id.hatched_switch).isChecked
                )
                    .apply()
            }
        view.findViewById<ConstraintLayout>( R.id.wearing_ring_switch_root).setOnClickListener {
            requireView().findViewById<Switch>( R.id.wearing_ring_switch).isChecked =
                !requireView().findViewById<Switch>( R.id.wearing_ring_switch).isChecked
            prefsEditor.putBoolean(
                "wearing_ring_alarm_state",
                requireView().findViewById<Switch>( R.id.wearing_ring_switch).isChecked
            ).apply()
        }
        view.findViewById<Switch>( R.id.wearing_ring_switch)
            .setOnClickListener {
                prefsEditor.putBoolean(
                    "wearing_ring_alarm_state",
                    requireView().findViewById<Switch>( R.id.wearing_ring_switch).isChecked
                ).apply()
            }
        view.findViewById<ConstraintLayout>( R.id.night_mode_root).setOnClickListener {
            requireView().findViewById<Switch>( R.id.night_mode).isChecked =
                !requireView().findViewById<Switch>( R.id.night_mode).isChecked
            prefsEditor.putBoolean(
                "night_mode", requireView().findViewById<Switch>( R.id.night_mode).isChecked
            )
                .apply()
            // Applies the chosen mode right away through AppCompat, which updates the running
            // activities. The stored flag keeps the choice for later launches.
            AppCompatDelegate.setDefaultNightMode(if (requireView().findViewById<Switch>( R.id.night_mode).isChecked) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
            // The event carries an empty bundle, so only the fact of the toggle is logged, not the
            // new value.
            FirebaseAnalytics.getInstance(parent).logEvent("night_mode", Bundle())
        }
        view.findViewById<Switch>( R.id.night_mode)
            .setOnClickListener {
                prefsEditor.putBoolean(
                    "night_mode", requireView().findViewById<Switch>( R.id.night_mode).isChecked
                )
                    .apply()
                AppCompatDelegate.setDefaultNightMode(if (requireView().findViewById<Switch>( R.id.night_mode).isChecked) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
                FirebaseAnalytics.getInstance(parent)
                    .logEvent("night_mode", Bundle())
            }
        // Opens a 12-hour time picker seeded from the stored hour and minute.
        view.findViewById<RelativeLayout>( R.id.alarm_root)
            .setOnClickListener {
                TimePickerDialog(
                    context, { _, hourOfDay, minute ->
                        var hour12 = hourOfDay
                        // This is the same 24-to-12-hour conversion as in onViewCreated: for
                        // example, 0 gives 12 AM and 17 gives 5 PM.
                        var amPm = "AM"
                        if (hour12 == 0) {
                            hour12 += 12
                            amPm = "AM"
                        } else if (hour12 == 12) {
                            amPm = "PM"
                        } else if (hour12 > 12) {
                            hour12 -= 12
                            amPm = "PM"
                        }
                        val timeText = requireView().findViewById<TextView>( R.id.time)
                        timeText.text =
                            hour12.toString() + ':' + (if (minute < 10) "0$minute" else minute.toString()) + ' ' + amPm
                        // The 24-hour hourOfDay is stored, not the 12-hour hour12 shown on screen, so
                        // onViewCreated can convert it again.
                        prefsEditor.putInt("hour", hourOfDay)
                        prefsEditor.putInt("minute", minute)
                        prefsEditor.apply()
                        // The calendar starts as "now" with its hour and minute replaced by the
                        // values just stored. apply() has already updated parent.pref, so these
                        // reads return the picked time.
                        val calendar = Calendar.getInstance()
                        calendar[Calendar.HOUR_OF_DAY] = parent.pref.getInt("hour", 14)
                        calendar[Calendar.MINUTE] = parent.pref.getInt("minute", 0)
                        val currentDate = Calendar.getInstance()
                        // Adding a day moves calendar itself. Its seconds and milliseconds are
                        // still those of "now".
                        // Example: picking 09:00 at 10:30 schedules tomorrow 09:00, and picking
                        // 11:00 at 10:30 schedules today.
                        if (calendar.timeInMillis - currentDate.timeInMillis > 0) {
                            calendar.timeInMillis
                        } else {
                            calendar.add(Calendar.DATE, 1)
                            calendar.timeInMillis
                        }

                        // Schedule the daily alarm at the new time
                        val intent = Intent(parent, DailyWorker::class.java)
                        // The PendingIntent below targets DailyWorker as a broadcast receiver with
                        // request code 1, and that code must match wherever else this alarm is
                        // registered.
                        val alarmManager =
                            parent.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                        // FLAG_NO_CREATE returns null when no broadcast with request code 1 and
                        // this intent exists. An alarm already registered (MainActivity sets one
                        // on every launch) is cancelled, so the new time replaces the old one.
                        val existingAlarm = PendingIntent.getBroadcast(
                            parent, 1, intent, PendingIntent.FLAG_NO_CREATE
                        )
                        if (existingAlarm != null) alarmManager.cancel(existingAlarm)
                        run {
                            // FLAG_CANCEL_CURRENT discards any PendingIntent that is still live
                            // for the same intent and code, so the alarm gets a freshly created
                            // one.
                            val pendingIntent = PendingIntent.getBroadcast(
                                parent, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT
                            )
                            // RTC_WAKEUP fires at wall-clock time and wakes the device, and it
                            // then repeats every INTERVAL_DAY. Since Android 4.4 repeating alarms
                            // are inexact, so delivery may drift from the chosen minute.
                            alarmManager.setRepeating(
                                AlarmManager.RTC_WAKEUP,
                                calendar.timeInMillis,
                                AlarmManager.INTERVAL_DAY,
                                pendingIntent
                            )
                        }
                    }, parent.pref.getInt("hour", 14),
                    parent.pref.getInt("minute", 0),
                    false
                ).show()
            }
        view.findViewById<TextView>( R.id.activated_days)
            .setOnClickListener {
                // The reference is declared before the builder because the OK lambda needs the
                // dialog, which only exists once builder.show() returns it.
                var dialog: AlertDialog? = null
                val builder = MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(getString(R.string.notify_activated_after))
                    .setView(R.layout.counter)
                    .setPositiveButton(
                        getString(R.string.ok)
                    ) { _, _ ->
                        if (!(dialog!!.findViewById<EditText>( R.id.item_counter_value))!!
                                .text.isEmpty()
                        ) {
                            // An empty field leaves the stored value unchanged. Otherwise the text
                            // is parsed as an int, so entering 7 stores 7 and the label becomes
                            // "<title> (7 <day>)".
                            prefsEditor.putInt(
                                "notify_activated_after", Integer.parseInt(
                                    (dialog!!.findViewById<EditText>( R.id.item_counter_value))!!.text.toString()
                                )
                            ).apply()
                            requireView().findViewById<TextView>( R.id.activated_days).text =
                                getString(R.string.notify_activated_after) + " (" + parent.pref.getInt(
                                    "notify_activated_after", 4
                                )
                                    .toString() + ' ' + getString(
                                    R.string.day
                                ) + ')'
                        }
                    }
                    .setNegativeButton(
                        getString(R.string.cancel), ActivatedDaysCancelListener
                    )
                // The counter layout's views exist only after show(), so the field is filled with
                // the stored value (default 4) here and not on the builder.
                dialog = builder.show()
                (dialog!!.findViewById<EditText>( R.id.item_counter_value))!!
                    .setText(parent.pref.getInt("notify_activated_after", 4).toString())
            }
        // Uses the same counter-dialog pattern as activated_days, with the key
        // notify_hatched_after and a default of 16.
        view.findViewById<TextView>( R.id.hatched_days)
            .setOnClickListener {
                var dialog: AlertDialog? = null
                val builder = MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(getString(R.string.notify_hatched_after))
                    .setView(R.layout.counter)
                    .setPositiveButton(
                        getString(R.string.ok)
                    ) { _, _ ->
                        if (!(dialog!!.findViewById<EditText>( R.id.item_counter_value))!!
                                .text.isEmpty()
                        ) {
                            prefsEditor.putInt(
                                "notify_hatched_after", Integer.parseInt(
                                    (dialog!!.findViewById<EditText>( R.id.item_counter_value))!!.text.toString()
                                )
                            ).apply()
                            requireView().findViewById<TextView>( R.id.hatched_days).text =
                                getString(R.string.notify_hatched_after) + " (" + parent.pref.getInt(
                                    "notify_hatched_after", 16
                                )
                                    .toString() + ' ' + getString(
                                    R.string.day
                                ) + ')'
                        }
                    }
                    .setNegativeButton(
                        getString(R.string.cancel), HatchedDaysCancelListener
                    )
                dialog = builder.show()
                (dialog!!.findViewById<EditText>( R.id.item_counter_value))!!
                    .setText(parent.pref.getInt("notify_hatched_after", 16).toString())
            }
        // Uses the same counter-dialog pattern, with the key notify_wear_ring_after and a default
        // of 26.
        view.findViewById<TextView>( R.id.wear_ring_days)
            .setOnClickListener {
                var dialog: AlertDialog? = null
                val builder = MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(getString(R.string.notify_wear_ring_after))
                    .setView(R.layout.counter)
                    .setPositiveButton(
                        getString(R.string.ok)
                    ) { _, _ ->
                        if (!(dialog!!.findViewById<EditText>( R.id.item_counter_value))!!
                                .text.isEmpty()
                        ) {
                            prefsEditor.putInt(
                                "notify_wear_ring_after", Integer.parseInt(
                                    (dialog!!.findViewById<EditText>( R.id.item_counter_value))!!.text.toString()
                                )
                            ).apply()
                            requireView().findViewById<TextView>( R.id.wear_ring_days).text =
                                getString(R.string.notify_wear_ring_after) + " (" + parent.pref.getInt(
                                    "notify_wear_ring_after", 26
                                )
                                    .toString() + ' ' + getString(
                                    R.string.day
                                ) + ')'
                        }
                    }
                    .setNegativeButton(
                        getString(R.string.cancel), WearRingDaysCancelListener
                    )
                dialog = builder.show()
                (dialog!!.findViewById<EditText>( R.id.item_counter_value))!!
                    .setText(parent.pref.getInt("notify_wear_ring_after", 26).toString())
            }
        // Uses the same counter-dialog pattern, with the key delete_days_for_expired_pairs and a
        // default of 30.
        view.findViewById<TextView>( R.id.delete_days)
            .setOnClickListener {
                var dialog: AlertDialog? = null
                val builder = MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(getString(R.string.delete_pairs_after))
                    .setView(R.layout.counter)
                    .setPositiveButton(
                        getString(R.string.ok)
                    ) { _, _ ->
                        if (!(dialog!!.findViewById<EditText>( R.id.item_counter_value))!!
                                .text.isEmpty()
                        ) {
                            prefsEditor.putInt(
                                "delete_days_for_expired_pairs", Integer.parseInt(
                                    (dialog!!.findViewById<EditText>( R.id.item_counter_value))!!.text.toString()
                                )
                            ).apply()
                            requireView().findViewById<TextView>( R.id.delete_days).text =
                                getString(R.string.delete_pairs_after) + " (" + parent.pref
                                    .getInt("delete_days_for_expired_pairs", 30)
                                    .toString() + ' ' + getString(
                                    R.string.day
                                ) + ')'
                        }
                    }
                    .setNegativeButton(
                        getString(R.string.cancel), DeleteDaysCancelListener
                    )
                dialog = builder.show()
                (dialog!!.findViewById<EditText>( R.id.item_counter_value))!!
                    .setText(
                        parent.pref.getInt("delete_days_for_expired_pairs", 30)
                            .toString()
                    )
            }

        val changeLocationBtn = requireView().findViewById<TextView>( R.id.change_location)
        changeLocationBtn.setOnClickListener {
            // The loading dialog is not cancelable, so the user waits until the callable succeeds
            // or fails; both outcomes dismiss it.
            val builder = MaterialAlertDialogBuilder(requireActivity())
            builder.setView(
                parent.layoutInflater.inflate(R.layout.dialog_loading, null)
            )
            builder.setCancelable(false)
            val dialog = builder.create()
            dialog.show()
            FirebaseFunctions.getInstance().getHttpsCallable("getLocation")
                .call()
                .addOnSuccessListener {
                    // The result has the form "country$city"
                    val location = it.data as String
                    // The two parts are split on a literal "$": for example, "A$B" stores
                    // country_v2 = "A" and city_v2 = "B" in the default shared preferences.
                    PreferenceManager.getDefaultSharedPreferences(
                        parent
                    ).edit()
                        .putString("country_v2", location.split("$")
                            .toTypedArray()[0])
                        .apply()
                    PreferenceManager.getDefaultSharedPreferences(
                        parent
                    ).edit()
                        .putString("city_v2", location.split("$")
                            .toTypedArray()[1])
                        .apply()
                    // The dialog is dismissed first so the toast appears over the settings screen.
                    dialog.dismiss()
                    success(
                        parent,
                        getString(
                            R.string.updated_success
                        )
                    ).show()
                }
                .addOnFailureListener {
                    dialog.dismiss()
                    error(
                        parent,
                        getString(
                            R.string.updated_failed
                        )
                    ).show()
                }
        }
        view.findViewById<TextView>( R.id.change_languages)
            .setOnClickListener {
                // The dialog preselects entry 0 (Arabic) when the current locale's language is
                // Arabic, and entry 1 (English) in every other case.
                MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(R.string.app_language)
                    .setSingleChoiceItems(
                        arrayOf("العربية", "English"),
                        if (AppUtils.getLocale(parent).language == Locale("ar").language) 0 else 1,
                        { dialog, which ->
                            if (which == 0) {
                                // The new locale only shows after the activity is recreated below.
                                // Cancelling the dialog first keeps it from staying open through
                                // the recreation.
                                LocaleChanger.setLocale(Locale("ar"))
                            } else {
                                LocaleChanger.setLocale(
                                    Locale(
                                        "en"
                                    )
                                )
                            }
                            dialog.cancel()
                            ActivityRecreationHelper.recreate(activity, false)
                        }).show()
            }
        view.findViewById<TextView>( R.id.delete_account)
            .setOnClickListener {
                showDeleteAccountDialog()
            }
        view.findViewById<TextView>( R.id.sign_out).setOnClickListener {
            // Each pair returned by getPairsToClear has its image file deleted when it has a path,
            // and is then removed through the view model. File.delete() just returns false if the
            // file is already gone.
            val pairs = parent.pairsDB.getPairsToClear()
            for (pair in pairs) {
                if (pair.image != null) {
                    File(pair.image !!).delete()
                }
                parent.pairsViewModel.deletePair(pair)
            }
            // Sync is switched off before signing out, so the stored state never says "on" for a
            // signed-out session.
            prefsEditor.putBoolean("sync_state", false)
            prefsEditor.apply()
            parent.mAuth.signOut()
            Snackbar.make(
                requireView().findViewById<ScrollView>( R.id.snack_root),
                getString(R.string.logged_out_success),
                Snackbar.LENGTH_SHORT
            ).show()
            // currentUser is null after signOut(), so the views switch to the login section.
            bindProfileViews(parent.mAuth.currentUser)
        }
        view.findViewById<TextView>( R.id.reset_consent).setOnClickListener {
            // Clears the stored ad-consent decision.
            ConsentInformation.getInstance(parent).reset()
        }
    }
    /**
     * Does nothing when signed out. Only a successful delete recreates the activity and logs the
     * event; a failed one shows a warning.
     */
    private fun deleteAccount() {
        if (parent.mAuth.currentUser == null) {
            return
        }
        // Firebase requires a recent sign-in to delete an account, which showDeleteAccountDialog
        // ensures by reauthenticating first.
        parent.mAuth.currentUser ?. delete()?.addOnSuccessListener {
            // The analytics call still runs after recreate(), because parent remains a valid
            // Context.
            parent.recreate()
            FirebaseAnalytics.getInstance(parent)
                .logEvent("delete_account", Bundle())
        }?.addOnFailureListener {
            warning(
                parent, getString(R.string.updated_failed), Toast.LENGTH_SHORT
            ).show()
        }
    }
    /**
     * Asks for the current password, which must be at least six characters, reauthenticates with
     * it, and only on success calls deleteAccount. A failed reauthentication shows
     * incorrect_password.
     */
    private fun showDeleteAccountDialog() {
        val builder = MaterialAlertDialogBuilder(requireActivity())
        builder.setTitle(getString(R.string.delete_account))
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(4, 4, 4, 4)
        val layout = LinearLayout(ContextThemeWrapper(activity, R.style.MainTheme))
        val oldPassword = EditText(ContextThemeWrapper(activity, R.style.MainTheme))
        layout.layoutParams = lp
        layout.orientation = LinearLayout.VERTICAL
        oldPassword.layoutParams = lp
        oldPassword.hint = getString(R.string.current_password)
        oldPassword.transformationMethod = PasswordTransformationMethod.getInstance()
        layout.addView(oldPassword)
        builder.setView(layout)
        builder.setPositiveButton(
            getString(R.string.ok)
        ) { _, _ ->
            if (oldPassword.text.isEmpty() || oldPassword.text.length < 6) {
                error(
                    parent, getString(R.string.invalid_password), Toast.LENGTH_SHORT
                ).show()
                return@setPositiveButton
            }
            val credential = EmailAuthProvider.getCredential(
                parent.mAuth.currentUser
                    ?.email.toString(), oldPassword.text.toString()
            )
            parent.mAuth.currentUser !!
                .reauthenticateAndRetrieveData(credential)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        deleteAccount()
                    } else {
                        warning(
                            parent, getString(R.string.incorrect_password), Toast.LENGTH_SHORT
                        ).show()
                    }
                }
        }
        builder.setNegativeButton(
            getString(R.string.cancel), DeleteAccountCancelListener
        )
        builder.show()
    }

    /**
     * Asks for a new email, prefilled and selected. Only text that passes isValidEmail is sent to
     * updateEmail; on success the user is reloaded and the profile views are rebound.
     */
    private fun showChangeEmailDialog() {
        val builder = MaterialAlertDialogBuilder(requireActivity())
        builder.setTitle(getString(R.string.enter_new_email))
        val input = EditText(ContextThemeWrapper(activity, R.style.MainTheme))
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )
        input.layoutParams = params
        params.setMargins(8, 8, 8, 8)
        input.hint = getString(R.string.email)
        input.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        input.setText(
            parent.mAuth.currentUser
                !!.email.toString()
        )
        input.selectAll()
        builder.setView(input)
        builder.setPositiveButton(
            getString(R.string.ok)
        ) { _, _ ->
            if (isValidEmail(input.text.toString())) {
                parent.mAuth.currentUser !!
                    .updateEmail(input.text.toString())
                    .addOnSuccessListener {
                        parent.mAuth.currentUser !!
                            .reload()
                            .addOnSuccessListener {
                                bindProfileViews(parent.mAuth.currentUser)
                            }
                        success(
                            parent,
                            getString(
                                R.string.updated_success,
                            ),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                    .addOnFailureListener {
                        warning(
                            parent, getString(R.string.updated_failed), Toast.LENGTH_SHORT
                        ).show()
                    }
            } else {
                error(
                    parent, getString(R.string.invalid_email), Toast.LENGTH_SHORT
                ).show()
            }
        }
        builder.setNegativeButton(
            getString(R.string.cancel), ChangeEmailCancelListener
        )
        builder.show()
    }

    /**
     * With a user, this shows the profile section and wires its three edit dialogs. With null, it
     * shows the login section, whose button starts FirebaseUI with the email provider only. Each
     * call sets new click listeners, replacing the earlier ones.
     */
    private fun bindProfileViews(user: FirebaseUser?) {
        if (user != null) {
            requireView().findViewById<LinearLayout>( R.id.profile_root).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>( R.id.login_root).visibility = View.GONE
            requireView().findViewById<TextView>( R.id.username).text = user.displayName
            // The provider row always shows the email icon and text, because email is the only
            // sign-in provider offered.
            requireView().findViewById<ImageView>( R.id.provider_photo).setImageResource(R.drawable.ic_action_email)
            requireView().findViewById<TextView>( R.id.provider_title).text =
                getString(R.string.change_email)
            requireView().findViewById<TextView>( R.id.provider_data).text = user.email
            requireView().findViewById<LinearLayout>( R.id.email_root).setOnClickListener {
                showChangeEmailDialog()
            }
            requireView().findViewById<TextView>( R.id.change_password).setOnClickListener {
                showChangePasswordDialog()
            }
            requireView().findViewById<LinearLayout>( R.id.username_root).setOnClickListener {
                showChangeUsernameDialog()
            }
        } else {
            requireView().findViewById<LinearLayout>( R.id.profile_root).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>( R.id.login_root).visibility = View.VISIBLE
            requireView().findViewById<Button>( R.id.login).setOnClickListener {
                startActivity(
                    AuthUI.getInstance().createSignInIntentBuilder().setAvailableProviders(
                        listOf(
                            AuthUI.IdpConfig.EmailBuilder()
                                .build()
                        )
                    ).setIsSmartLockEnabled(false, true)
                        .setTheme(R.style.LoginTheme)
                        .build()
                )
            }
        }
        // Runs in both branches so the drawer header follows the same signed-in state as this
        // screen.
        parent.setupNavHeader()
    }

    private fun isValidEmail(target: CharSequence?): Boolean {
        return ! TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(
            target !!
        )
            .matches()
    }

    /**
     * Each true call builds a new non-cancelable dialog with the loading_pairs text and stores it
     * in loadingDialog. A false call dismisses whichever dialog was stored last.
     */
    private fun setLoadingVisible(visible: Boolean) {
        if (visible) {
            val builder = MaterialAlertDialogBuilder(
                requireActivity()
            )
            val loadingLayout = layoutInflater.inflate(
                R.layout.dialog_loading, null
            )
            builder.setView(loadingLayout)
            val loadingText = loadingLayout.findViewById<TextView>(R.id.loading_text)
            loadingText.text = getString(R.string.loading_pairs)
            builder.setCancelable(false)
            loadingDialog = builder.create()
            loadingDialog.show()
        } else {
            loadingDialog.dismiss()
        }
    }
}
