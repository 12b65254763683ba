/*
 * Shows a form for creating a new task or editing a stored one, and saves the result through the
 * activity's view model. A "state" argument of 1, or arguments without that key, starts a new task
 * with a random id and tomorrow's date; any other value loads the task whose id is in "noteID" and
 * fills the form. The picker and dialog callbacks write into calendar, hourOfDay, minute, repeat,
 * repeatValue and repeatType, and saveTask reads them once to build the Task. Saving an edit also
 * raises the stored version and drops any pending alarm broadcast registered under the task's id.
 */
package com.torsatra.pigeons

import es.dmoral.toasty.Toasty
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import androidx.navigation.Navigation.findNavController

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Calendar
import java.util.Random

class AddTaskFragment : Fragment() {

    /**
     * Serves as the database id and as the PendingIntent request code. New tasks get a random
     * value in [0, Int.MAX_VALUE); edits take it from the "noteID" argument.
     */
    private var taskId = 0
    /**
     * Holds the chosen date. Its hour and minute are overwritten from hourOfDay and minute at save
     * time, so only the date part set here matters.
     */
    private lateinit var calendar: Calendar

    /**
     * Assigned late in onViewCreated. The date click handler reads it only when tapped, and that
     * can't happen before onViewCreated has finished.
     */
    private lateinit var onDateSetListener: DatePickerDialog.OnDateSetListener
    lateinit var parent: MainActivity
    /**
     * With minute, the default alarm time is 14:00, shown as 2:00 PM, until the time picker or a
     * stored task changes it.
     */
    private var hourOfDay = 14
    private var minute = 0
    private var repeat = false
    private var repeatValue = 1
    /**
     * Index into R.array.time_array and into the when in saveTask, where 0 is hours, 1 days, 2
     * weeks and 3 months. The default 1 means days.
     */
    private var repeatType = 1

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_add_task, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        parent = activity as MainActivity
        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).setTitle(R.string.add_task)
        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).menu.clear()
        calendar = Calendar.getInstance()

        val args = arguments
        // Passing arguments without a "state" key counts as new because of the default 1. Null
        // arguments fall through to the edit branch.
        if (args != null && args.getInt("state", 1) == 1) {
            val random = Random()
            taskId = random.nextInt(Int.MAX_VALUE)
            // New tasks default to tomorrow. The date text is day/month/year, with 1 added because
            // Calendar.MONTH is zero-based.
            calendar.add(Calendar.DATE, 1)
            val date = "${calendar.get(Calendar.DAY_OF_MONTH)}/${calendar.get(Calendar.MONTH)+1}/${calendar.get(Calendar.YEAR)}"
            (view.findViewById<TextView>(R.id.date)).text = date
        } else {
            // The id arrives as a string and must parse as an Int. A stored task with that id must
            // exist, since the lookup result is force-unwrapped.
            taskId = args?.getString("noteID")!!.toInt()
            val task = parent.tasksDB.getTaskById(taskId.toString())
            populateFields(task!!)
        }

        // Tapping the row flips the switch. That fires the checked-change listener below, which
        // shows or hides the three sections.
        requireView().findViewById<ConstraintLayout>(R.id.active_mode_root).setOnClickListener {
            (requireView().findViewById<Switch>(R.id.active)).isChecked = !(requireView().findViewById<Switch>(R.id.active)).isChecked
        }

        (requireView().findViewById<Switch>(R.id.active)).setOnCheckedChangeListener { _, onSwitch ->
            if (onSwitch) {
                (requireView().findViewById<RelativeLayout>(R.id.alarm_root)).visibility = View.VISIBLE
                (requireView().findViewById<RelativeLayout>(R.id.date_root)).visibility = View.VISIBLE
                (requireView().findViewById<ConstraintLayout>(R.id.repeat_root)).visibility = View.VISIBLE
            } else {
                (requireView().findViewById<RelativeLayout>(R.id.alarm_root)).visibility = View.GONE
                (requireView().findViewById<RelativeLayout>(R.id.date_root)).visibility = View.GONE
                (requireView().findViewById<ConstraintLayout>(R.id.repeat_root)).visibility = View.GONE
            }
        }

        (requireView().findViewById<RelativeLayout>(R.id.alarm_root)).setOnClickListener {
            // Opens in 12-hour mode (the false argument), seeded with the current hourOfDay and
            // minute.
            TimePickerDialog(parentActivity, TimePickerDialog.OnTimeSetListener { _, selectedHour, selectedMinute ->
                hourOfDay = selectedHour
                minute = selectedMinute
                var displayHour = hourOfDay
                var period = "AM"
                // Converts 24-hour to 12-hour form: 0 becomes 12 AM, 12 stays 12 PM, 13 becomes 1
                // PM, and 9 stays 9 AM.
                when {
                    displayHour == 0 -> {
                        displayHour += 12
                        period = "AM"
                    }
                    displayHour > 12 -> {
                        displayHour -= 12
                        period = "PM"
                    }
                    displayHour == 12 -> period = "PM"
                }
                val time = "$displayHour:${if (selectedMinute < 10) "0" + selectedMinute else selectedMinute}\u0020$period"
                (requireView().findViewById<TextView>(R.id.time)).text = time
            }, hourOfDay, minute, false).show()
        }

        (requireView().findViewById<RelativeLayout>(R.id.date_root)).setOnClickListener {
            // Starts at the date already in calendar: tomorrow for a new task, or the stored alarm
            // date when editing.
            DatePickerDialog(parentActivity,
                    onDateSetListener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)).show()
        }

        (requireView().findViewById<Chip>(R.id.repeat)).setOnClickListener {
            // The dialog fields are seeded from the current repeatValue and repeatType, so
            // reopening it shows the last confirmed choice.
            val dialogBuilder = MaterialAlertDialogBuilder(parentActivity)
            dialogBuilder.setTitle(getString(R.string.repeat))
            val inflater = layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_repeat, null)
            dialogBuilder.setView(dialogView)
            val typeSpinner = dialogView.findViewById<Spinner>(R.id.type)
            val repeatEntry = dialogView.findViewById<EditText>(R.id.repeat_value)
            repeatEntry.setText(repeatValue.toString())
            typeSpinner.setSelection(repeatType)
            dialogBuilder.setPositiveButton(getString(R.string.ok)) { _, _ ->
                repeat = true
                // An empty entry keeps the previous repeatValue instead of failing to parse.
                if (repeatEntry.text.isNotEmpty()) repeatValue = repeatEntry.text.toString().toInt()
                repeatType = typeSpinner.selectedItemPosition
                (requireView().findViewById<Chip>(R.id.repeat_value)).text = "${getString(R.string.every)} $repeatValue ${resources.getStringArray(R.array.time_array)[repeatType]}"
                (requireView().findViewById<Chip>(R.id.repeat_value)).visibility = View.VISIBLE
                (requireView().findViewById<Chip>(R.id.repeat_value)).setOnCloseIconClickListener {
                    // Closing the chip only clears the flag. repeatValue and repeatType stay as
                    // they are and will seed the dialog next time.
                    repeat = false
                    (requireView().findViewById<Chip>(R.id.repeat_value)).visibility = View.GONE
                }
            }
            dialogBuilder.setNegativeButton(getString(R.string.cancel), CancelClickListener)
            dialogBuilder.show()
        }

        // Reads the year, month and day from the picker view rather than the callback parameters,
        // which carry the same values. Only the date fields of calendar change.
        onDateSetListener = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            calendar.set(Calendar.YEAR, view.year)
            calendar.set(Calendar.MONTH, view.month)
            calendar.set(Calendar.DAY_OF_MONTH, view.dayOfMonth)
            val date = "${calendar.get(Calendar.DAY_OF_MONTH)}/${calendar.get(Calendar.MONTH) + 1}/${calendar.get(Calendar.YEAR)}"
            (requireView().findViewById<TextView>(R.id.date)).text = date
        }

        (requireView().findViewById<ExtendedFloatingActionButton>(R.id.save_note)).setOnClickListener {
            saveTask()
        }

        FirebaseAnalytics.getInstance(parent).setCurrentScreen(parent, AddTaskFragment::class.java.simpleName, AddTaskFragment::class.java.simpleName)
    }

    val parentActivity: MainActivity
        get() = parent

    private fun saveTask() {
        // An empty title blocks saving and puts an error on the field instead.
        if ((requireView().findViewById<TextInputEditText>(R.id.title)).text?.isNotEmpty()!!) {
            if (repeat) {
                // A repeating task's next alarm is counted from now
                calendar = Calendar.getInstance()
                // Example: repeatType 1 with repeatValue 2 moves calendar to two days from now,
                // and the lines after it set the time to hourOfDay:minute. Any type outside 0 to 3
                // is treated as days.
                when (repeatType) {
                    0 -> calendar.add(Calendar.HOUR, repeatValue)
                    1 -> calendar.add(Calendar.DATE, repeatValue)
                    2 -> calendar.add(Calendar.WEEK_OF_MONTH, repeatValue)
                    3 -> calendar.add(Calendar.MONTH, repeatValue)
                    else -> calendar.add(Calendar.DATE, repeatValue)
                }
            }
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
            calendar.set(Calendar.MINUTE, minute)
            // The active flag is stored as true or null, never false. The repeat type is null when
            // repeat is off. The sync flag is 1 only when the "sync_state" preference is on.
            val task = Task(
                    taskId,
                    if ( (requireView().findViewById<Switch>(R.id.active)).isChecked ) true else null,
                    if ( repeat ) repeatType else null,
                    repeatValue,
                    calendar.timeInMillis,
                    (requireView().findViewById<TextInputEditText>(R.id.title)).text.toString(),
                    (requireView().findViewById<TextInputEditText>(R.id.notes)).text.toString(),
                    if (PreferenceManager.getDefaultSharedPreferences(parent).getBoolean("sync_state", false)) 1 else 0,
                    0)

            // Uses the same mode test as onViewCreated, so a task is inserted only when the form
            // was opened as new.
            if (arguments != null && arguments?.getInt("state", 1) == 1) {
                parent.tasksViewModel.insert(task)
                Toasty.success(parent, getString(R.string.saved_success), Toast.LENGTH_SHORT).show()
            } else {
                // The new version is the stored version plus one, read again from the database
                // just before the update.
                task.version = parent.tasksDB.getTaskById(taskId.toString())!!.version + 1
                // The task's pending alarm goes, so the list sets it again at the new date, or
                // sets none when the alarm is off.
                PendingIntent.getBroadcast(parent.applicationContext, taskId, Intent(parent, TaskReceiver::class.java), PendingIntent.FLAG_NO_CREATE)
                    ?.let { (parent.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(it); it.cancel() }
                parent.tasksViewModel.update(task)
                Toasty.success(parent, getString(R.string.updated_success), Toast.LENGTH_SHORT).show()
            }
            FirebaseAnalytics.getInstance(parent).logEvent("add_task", Bundle())
            // Returns to the previous screen after either an insert or an update.
            findNavController(requireView()).navigateUp()
        } else {
            (requireView().findViewById<TextInputEditText>(R.id.title)).error = getString(R.string.please_enter_value)
        }
    }

    /**
     * Fills the form from a stored task. A null active flag leaves the switch as it is. The alarm,
     * date and repeat sections are shown only when the switch ends up on.
     */
    private fun populateFields(task: Task) {
        // The stored active flag is true or null, so a null leaves the switch at its layout
        // default.
        if (task.active != null) {
            (requireView().findViewById<Switch>(R.id.active)).isChecked = task.active!!
        }
        if ((requireView().findViewById<Switch>(R.id.active)).isChecked) {
            (requireView().findViewById<RelativeLayout>(R.id.alarm_root)).visibility = View.VISIBLE
            (requireView().findViewById<RelativeLayout>(R.id.date_root)).visibility = View.VISIBLE
            (requireView().findViewById<ConstraintLayout>(R.id.repeat_root)).visibility = View.VISIBLE
        }
        (requireView().findViewById<TextInputEditText>(R.id.title)).setText(task.title)
        (requireView().findViewById<TextInputEditText>(R.id.notes)).setText(task.notes)
        val tempCal = Calendar.getInstance()
        tempCal.timeInMillis = task.alarmDate
        // calendar takes the stored alarm date so that the date picker and saveTask start from it.
        // tempCal is used only to read the displayed fields.
        calendar.timeInMillis = task.alarmDate
        if (task.repeat == null) {
            repeat = false
            (requireView().findViewById<TextView>(R.id.date)).text = "${tempCal.get(Calendar.DAY_OF_MONTH)}/${tempCal.get(Calendar.MONTH) + 1}/${tempCal.get(Calendar.YEAR)}"
        } else {
            repeat = true
            (requireView().findViewById<Chip>(R.id.repeat_value)).text = task.repeatValue.toString()
            repeatValue = task.repeatValue
            repeatType = task.repeat!!
            (requireView().findViewById<Chip>(R.id.repeat_value)).text = "${getString(R.string.every)} $repeatValue ${resources.getStringArray(R.array.time_array)[repeatType]}"
            (requireView().findViewById<Chip>(R.id.repeat_value)).visibility = View.VISIBLE
            (requireView().findViewById<Chip>(R.id.repeat_value)).setOnCloseIconClickListener {
                repeat = false
                (requireView().findViewById<Chip>(R.id.repeat_value)).visibility = View.GONE
            }
        }
        var displayHour = tempCal.get(Calendar.HOUR_OF_DAY)
        val selectedMinute = tempCal.get(Calendar.MINUTE)
        // Copying the stored time into hourOfDay and minute means saving without opening the time
        // picker keeps the original time.
        hourOfDay = displayHour
        minute = selectedMinute
        var period = "AM"
        // Uses the same 12-hour conversion as the time picker: a stored 0:30 shows as "12:30 AM"
        // and 15:05 as "3:05 PM".
        when {
            displayHour == 0 -> {
                displayHour += 12
                period = "AM"
            }
            displayHour > 12 -> {
                displayHour -= 12
                period = "PM"
            }
            displayHour == 12 -> period = "PM"
        }
        val time = "$displayHour:${if (selectedMinute < 10) "0" + selectedMinute else selectedMinute}\u0020$period"
        (requireView().findViewById<TextView>(R.id.time)).text = time
    }

    /**
     * Adds nothing to the base Fragment behavior.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
