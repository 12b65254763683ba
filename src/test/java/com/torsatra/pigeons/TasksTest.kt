/*
 * Tests the tasks screen, task alarms, the daily reminder work and task sync. Tasks and pairs are
 * written straight into MyLoftDatabase before or after MainActivity opens its tasks destination,
 * and settle() gives Room's background queries and the view model's writes time to reach the list.
 * Alarms are checked through the shadow AlarmManager: each task's PendingIntent uses the task id
 * as its request code, and DailyWorker has one repeating alarm. Firing alarms or sending the boot,
 * TaskReceiver and DailyWorker broadcasts drives the code that updates tasks and posts
 * notifications. Signed-in tests check upload, refresh and remote delete against FirebaseHelper's
 * Firestore tasks collection.
 */
package com.torsatra.pigeons

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.Chip
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class])
class TasksTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Milliseconds in a day, 86,400,000; tasks are placed one or more days ahead so that their
     * alarms lie in the future.
     */
    private val day = 24 * 3_600_000L

    @Before
    fun host() = Host.prepare()

    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The app's Room task DAO, used to seed and read tasks without going through the UI.
     */
    private fun tasks() = MyLoftDatabase.getInstance(app).taskDao()
    /**
     * The shadow exposes scheduledAlarms and fireAlarm for the assertions.
     */
    private fun alarms(context: Context) = shadowOf(context.getSystemService(AlarmManager::class.java))
    /**
     * Notifications currently posted through the NotificationManager.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Room's live queries and the view model's writes run on background threads. */
    private fun settle() = repeat(8) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) }

    /**
     * Besides creating the account, turns on sync_state, which sends task changes to Firestore.
     */
    private fun signIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("keeper@example.com", "secret1")
        Host.idle()
        prefs().edit().putBoolean("sync_state", true).commit()
    }

    /**
     * Idles before taking result, so the get has completed.
     */
    private fun exists(document: DocumentReference): Boolean {
        val read = document.get()
        Host.idle()
        return read.result!!.exists()
    }

    /** The main window, then the drawer's "tasks" item. */
    private fun tasksScreen(): MainActivity {
        // Marks the intro as seen so that Host.start() lands on MainActivity; the drawer item then
        // opens the tasks destination.
        prefs().edit().putBoolean("intro", false).commit()
        val main = Host.start() as MainActivity
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_tasks, 0)
        settle()
        return main
    }

    /**
     * Only children with id task_list_item count, so other view types are skipped; only children
     * that are laid out can be found.
     */
    private fun rows(main: MainActivity): List<View> {
        val list = main.findViewById<RecyclerView>(R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.id == R.id.task_list_item }
    }

    /**
     * first() throws NoSuchElementException if no visible row has that title.
     */
    private fun row(main: MainActivity, title: String) =
        rows(main).first { it.findViewById<TextView>(R.id.list_item_description).text == title }

    /**
     * The resource id the ImageView's drawable was created from, compared against R.drawable
     * constants.
     */
    private fun drawn(main: MainActivity, id: Int) =
        shadowOf(main.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Presses OK on the newest AlertDialog and lets the changes it causes settle.
     */
    private fun okOnLatestDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    @Test
    fun tasksScreenShowsEmptyStateThenTheListAndATaskInTheSheetToDelete() {
        val main = tasksScreen()
        // An empty database shows the no_tasks view.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.no_tasks).visibility)

        // Task 5: active, no repeat, alarm a day ahead, notes "grain", state 0 and version 0.
        tasks().insert(Task(5, true, null, 0, System.currentTimeMillis() + day, "feed", "grain", 0, 0))
        settle()
        assertEquals(View.GONE, main.findViewById<View>(R.id.no_tasks).visibility)
        row(main, "feed").performClick()
        settle()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, main.tasksFrag.sheetBehavior.state)
        // The sheet joins title and notes with a blank line between them.
        assertEquals("feed\n\ngrain", main.findViewById<TextView>(R.id.sheet_description).text.toString())
        // An active task shows the alarm-on icon, and state 0 shows the cloud-off icon.
        assertEquals(R.drawable.ic_action_alarm_on, drawn(main, R.id.sheet_alarm_state))
        assertEquals(R.drawable.ic_action_cloud_off, drawn(main, R.id.sheet_upload_state))

        // Delete asks for confirmation, and the row goes only after OK.
        main.findViewById<View>(R.id.sheet_delete).performClick()
        okOnLatestDialog()
        assertTrue(tasks().getAllTasks().isEmpty())
        assertTrue(rows(main).isEmpty())
    }

    @Test
    fun editFromTheSheetKeepsTheDateAndRaisesTheStoredVersion() {
        val date = System.currentTimeMillis() + 5 * day
        // Version 3 before the edit; saving must raise it to 4 and keep the alarm at the same
        // minute.
        tasks().insert(Task(6, true, null, 0, date, "feed", "", 0, 3))
        val main = tasksScreen()
        row(main, "feed").performClick()
        settle()
        main.findViewById<View>(R.id.sheet_edit).performClick()
        settle()
        val title = main.findViewById<TextInputEditText>(R.id.title)
        assertEquals("feed", title.text.toString())
        title.setText("feed twice")
        main.findViewById<View>(R.id.save_note).performClick()
        settle()
        val task = tasks().getTaskById("6")!!
        assertEquals("feed twice", task.title)
        // Compared in whole minutes, which ignores the seconds and milliseconds of the original
        // time.
        assertEquals(date / 60_000, task.alarmDate / 60_000)
        assertEquals(4, task.version)
    }

    @Test
    fun editingATaskMovesItsAlarmAndSwitchingItOffStopsIt() {
        tasks().insert(Task(6, true, null, 0, System.currentTimeMillis() + 3 * day, "clean the loft", "", 0, 0))
        val main = tasksScreen()
        // Opens the task's sheet, then its editor, applies change and saves; each step settles
        // because the list and the sheet update asynchronously.
        fun edit(change: () -> Unit) {
            row(main, "clean the loft").performClick()
            settle()
            main.findViewById<View>(R.id.sheet_edit).performClick()
            settle()
            change()
            main.findViewById<View>(R.id.save_note).performClick()
            settle()
        }
        edit {
            main.findViewById<View>(R.id.alarm_root).performClick()
            val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
            // Only hour and minute change, so the day stays three days ahead and the hour reads 9.
            picker.updateTime(9, 45)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        val moved = tasks().getTaskById("6")!!.alarmDate
        assertEquals(9, Calendar.getInstance().apply { timeInMillis = moved }.get(Calendar.HOUR_OF_DAY))
        // The task's alarm is rescheduled to the new time under request code 6.
        assertEquals(moved, taskAlarm(main, 6).triggerAtTime)
        // From true, one tap sets active to null, and the alarm with request code 6 is cancelled.
        edit { main.findViewById<View>(R.id.active_mode_root).performClick() }
        assertNull(tasks().getTaskById("6")!!.active)
        assertTrue(alarms(main).scheduledAlarms.none { shadowOf(it.operation).requestCode == 6 })
    }

    @Test
    fun aRecycledRowShowsOnlyItsOwnAlarm() {
        val at = System.currentTimeMillis() + day
        // Three tasks share one time: active false (done), true (on) and null (no alarm).
        tasks().insert(Task(1, false, null, 0, at, "done", "", 0, 0))
        tasks().insert(Task(2, true, null, 0, at, "feed", "", 0, 0))
        tasks().insert(Task(3, null, null, 0, at, "buy grit", "", 0, 0))
        val main = tasksScreen()
        val list = main.findViewById<RecyclerView>(R.id.list)
        val row = row(main, "done")
        val chip = row.findViewById<Chip>(R.id.alarm)
        // Rebinds the "done" row's holder to another task's position, as scrolling reuses holders.
        fun bind(title: String) {
            list.adapter!!.bindViewHolder(list.getChildViewHolder(row), main.tasksFrag.adapter.tasks.indexOfFirst { it?.title == title })
        }
        assertEquals(R.drawable.ic_action_alarm_done, shadowOf(chip.chipIcon).createdFromResId)
        bind("feed")
        assertEquals(R.drawable.ic_action_alarm_on, shadowOf(chip.chipIcon).createdFromResId)
        bind("buy grit")
        // A null active hides the chip instead of keeping the previous icon.
        assertEquals(View.GONE, chip.visibility)
    }

    @Test
    fun searchKeepsTheTasksWhoseTitleOrNotesMatch() {
        tasks().insert(Task(1, null, null, 0, 1000L, "feed", "", 0, 0))
        tasks().insert(Task(2, null, null, 0, 2000L, "clean", "the loft", 0, 0))
        tasks().insert(Task(3, null, null, 0, 3000L, "vet", "", 0, 0))
        val main = tasksScreen()
        // The query is in capitals and matches only "the loft" in the notes, so matching ignores
        // case and covers notes as well as titles.
        main.searchView.setQuery("LOFT", false)
        settle()
        assertEquals(listOf("clean"), rows(main).map { it.findViewById<TextView>(R.id.list_item_description).text })
    }

    @Test
    fun selectedTasksAreDeleted() {
        tasks().insert(Task(1, null, null, 0, 1000L, "feed", "", 0, 0))
        tasks().insert(Task(2, null, null, 0, 2000L, "clean", "", 0, 0))
        val main = tasksScreen()
        // After a long press and a click on "feed", selection mode is on and "feed" is the only
        // task the menu's delete removes.
        row(main, "feed").performLongClick()
        settle()
        row(main, "feed").performClick()
        settle()
        assertTrue(main.tasksFrag.isSelectionMode)
        shadowOf(main).clickMenuItem(R.id.action_selected_delete)
        okOnLatestDialog()
        assertEquals(listOf("clean"), tasks().getAllTasks().map { it.title })
    }

    /**
     * The next hour:minute from now: today if it is still ahead, otherwise tomorrow; for example
     * at 10:00, today(9, 30) is 09:30 tomorrow. Seconds keep the current value, so callers compare
     * whole minutes.
     */
    private fun today(hour: Int, minute: Int): Long {
        val at = Calendar.getInstance()
        at.set(Calendar.HOUR_OF_DAY, hour)
        at.set(Calendar.MINUTE, minute)
        if (at.timeInMillis <= System.currentTimeMillis()) at.add(Calendar.DATE, 1)
        return at.timeInMillis
    }

    /**
     * The single alarm whose PendingIntent targets DailyWorker; single fails if there is none or
     * several.
     */
    private fun dailyAlarm(context: Context) = alarms(context).scheduledAlarms.single {
        shadowOf(it.operation).savedIntent.component!!.className == DailyWorker::class.java.name
    }

    /**
     * Task alarms are told apart by request code, which equals the task id.
     */
    private fun taskAlarm(context: Context, id: Int) = alarms(context).scheduledAlarms.single {
        shadowOf(it.operation).requestCode == id
    }

    @Test
    fun newTaskNeedsATitleAndIsSavedWithItsRepeatAndAlarm() {
        val main = tasksScreen()
        main.findViewById<View>(R.id.fab_add_task).performClick()
        settle()
        // Saving with an empty title sets an error on the field and writes nothing.
        main.findViewById<View>(R.id.save_note).performClick()
        settle()
        assertNotNull(main.findViewById<TextInputEditText>(R.id.title).error)
        assertTrue(tasks().getAllTasks().isEmpty())

        main.findViewById<TextInputEditText>(R.id.title).setText("feed")
        // On a new task, one tap turns the alarm on (active true).
        main.findViewById<View>(R.id.active_mode_root).performClick()
        // A repeat value of 2 is entered; the saved task must have repeat 1 and repeatValue 2.
        main.findViewById<View>(R.id.repeat).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.repeat_value).setText("2")
        okOnLatestDialog()
        main.findViewById<View>(R.id.save_note).performClick()
        settle()

        val task = tasks().getAllTasks().single()
        assertEquals(listOf(true, 1, 2), listOf(task.active, task.repeat, task.repeatValue))
        // The expected alarm is two days from now at 14:00, compared in minutes because seconds
        // are not set.
        val twoDaysOn = Calendar.getInstance()
        twoDaysOn.add(Calendar.DATE, 2)
        twoDaysOn.set(Calendar.HOUR_OF_DAY, 14)
        twoDaysOn.set(Calendar.MINUTE, 0)
        assertEquals(twoDaysOn.timeInMillis / 60_000, task.alarmDate / 60_000)
        val alarm = taskAlarm(main, task.id)
        assertEquals(task.alarmDate, alarm.triggerAtTime)
        // The alarm's intent carries the task id as the "id" extra, the same extra the
        // TaskReceiver broadcasts use.
        assertEquals(task.id, shadowOf(alarm.operation).savedIntent.getIntExtra("id", 0))
    }

    @Test
    fun firedAlarmNotifiesAndMovesARepeatingTaskToItsNextDay() {
        // The alarm is an hour in the past with repeat 1 and repeatValue 1, so one firing moves it
        // by exactly one day.
        val missed = System.currentTimeMillis() - 3_600_000
        tasks().insert(Task(7, true, 1, 1, missed, "feed", "grain", 0, 0))
        // The boot broadcast schedules task 7's alarm so that it can be fired.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.idle()
        alarms(app).fireAlarm(taskAlarm(app, 7))
        Host.idle()

        assertEquals("feed", notifications().single().extras.getString("android.title"))
        val task = tasks().getTaskById("7")!!
        assertEquals(missed + day, task.alarmDate)
        // Moving the date raises the version from 0 to 1.
        assertEquals(1, task.version)
        // The alarm is set again at the new date.
        assertEquals(task.alarmDate, taskAlarm(app, 7).triggerAtTime)
    }

    @Test
    fun firedOneShotTaskIsDoneAndARepeatSkipsTheTimesMissed() {
        val now = System.currentTimeMillis()
        // Task 1 has no repeat (null), so firing marks it done (active false) and leaves it no
        // alarm.
        tasks().insert(Task(1, true, null, 0, now, "feed", "", 0, 0))
        // Task 2 repeats with repeat 0 and value 2. From now − 5 h, steps of 2 h pass now − 3 h
        // and now − 1 h, so the first future time is now + 1 h; repeat 0 therefore steps by hours.
        tasks().insert(Task(2, true, 0, 2, now - 5 * 3_600_000, "water", "", 0, 0))
        for (id in 1..2) app.sendBroadcast(Intent(app, TaskReceiver::class.java).putExtra("id", id))
        Host.idle()

        assertEquals(false, tasks().getTaskById("1")!!.active)
        assertEquals(now + 3_600_000, tasks().getTaskById("2")!!.alarmDate)
        // Only task 2 keeps a scheduled alarm.
        assertEquals(listOf(2), alarms(app).scheduledAlarms.map { shadowOf(it.operation).requestCode })
    }

    @Test
    fun bootSetsTheDailyWorkAtTheStoredHourAndTheActiveTasksAlarms() {
        // A stored 09:30 replaces the default daily time.
        prefs().edit().putInt("hour", 9).putInt("minute", 30).commit()
        val inAnHour = System.currentTimeMillis() + 3_600_000
        tasks().insert(Task(7, true, null, 0, inAnHour, "feed", "", 0, 0))
        // Only tasks with active true get alarms; 8 (null) and 9 (false) get none, so the total is
        // the daily alarm plus task 7's.
        tasks().insert(Task(8, null, null, 0, inAnHour, "note", "", 0, 0))
        tasks().insert(Task(9, false, null, 0, inAnHour, "done", "", 0, 0))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.idle()

        assertEquals(today(9, 30) / 60_000, dailyAlarm(app).triggerAtTime / 60_000)
        // The daily alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, dailyAlarm(app).interval)
        assertEquals(inAnHour, taskAlarm(app, 7).triggerAtTime)
        assertEquals(2, alarms(app).scheduledAlarms.size)
    }

    @Test
    fun mainWindowSetsTheDailyWorkAt14AndSettingsMovesIt() {
        val main = tasksScreen()
        // With no stored hour or minute, the daily work runs at 14:00.
        assertEquals(today(14, 0) / 60_000, dailyAlarm(main).triggerAtTime / 60_000)

        Navigation.findNavController(main, R.id.nav_host).navigate(R.id.nav_settings)
        settle()
        main.findViewById<View>(R.id.alarm_root).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // Picking 09:30 in settings stores hour 9 and moves the daily alarm.
        picker.updateTime(9, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(9, prefs().getInt("hour", 14))
        assertEquals(today(9, 30) / 60_000, dailyAlarm(main).triggerAtTime / 60_000)
    }

    /**
     * Builds a Pair added daysAgo days back with the given activated and hatched egg counts; the
     * id is passed as both the first and the eighth argument.
     */
    private fun pair(id: Int, daysAgo: Int, activatedEggs: Int?, hatchedEggs: Int?): Pair {
        val added = Calendar.getInstance()
        added.add(Calendar.DATE, -daysAgo)
        return Pair(id, null, false, false, false, 0, null, id, "racing", "M$id", "F$id", "home",
            added.timeInMillis, activatedEggs, hatchedEggs, "", 0, 0)
    }

    /**
     * Sends the DailyWorker broadcast directly and maps each active notification's id to its
     * channel id; the assertions show that these ids are the pair ids.
     */
    private fun runDailyWork(): Map<Int, String> {
        app.sendBroadcast(Intent(app, DailyWorker::class.java))
        Host.idle()
        return app.getSystemService(NotificationManager::class.java).activeNotifications
            .associate { it.id to it.notification.channelId }
    }

    @Test
    fun dailyWorkRemindsDuePairsAndClearsExpiredPairsAndOldStats() {
        val db = MyLoftDatabase.getInstance(app)
        db.pairDao().insertPair(pair(11, 5, null, null)) // eggs to examine after 4 days
        db.pairDao().insertPair(pair(12, 17, 2, null)) // eggs to hatch after 16 days
        db.pairDao().insertPair(pair(13, 26, 2, 2)) // rings to put on, on day 26 only
        db.pairDao().insertPair(pair(14, 1, null, null)) // not due yet
        db.pairDao().insertPair(pair(15, 40, 0, null)) // expired after 30 days
        val now = System.currentTimeMillis()
        // The stats with id 21 date from 200 days back and those with id 22 from ten days back;
        // only 21 is cleared.
        db.pairStatsDao().insertStats(PairStats(21, 1, now - 200 * day, 2, 2, 0))
        db.pairStatsDao().insertStats(PairStats(22, 1, now - 10 * day, 2, 2, 0))

        // Pairs 14 and 15 get no reminder, and each of the other three is posted on its own
        // channel.
        assertEquals(mapOf(11 to "activated_eggs", 12 to "hatched_eggs", 13 to "wearing_rings"), runDailyWork())
        // Pair 15, at 40 days, is removed as expired, and the other four stay.
        assertEquals(listOf(11, 12, 13, 14), db.pairDao().getRecentPairs().map { it.id }.sorted())
        assertEquals(listOf(22), db.pairStatsDao().getAllStats().map { it.id })
    }

    @Test
    fun reminderDaysAreCountedAcrossTheMonthEnd() {
        // N days back from today is the 1st of this month; the pairs were added the day before.
        val n = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1
        // Both thresholds are set to n, and the pairs were added n + 1 days ago, in the previous
        // month, so the days must be counted as elapsed days and not by day of month; on the 1st,
        // n is 0.
        prefs().edit().putInt("notify_activated_after", n).putInt("notify_hatched_after", n).commit()
        MyLoftDatabase.getInstance(app).pairDao().insertPair(pair(11, n + 1, null, null))
        MyLoftDatabase.getInstance(app).pairDao().insertPair(pair(12, n + 1, 2, null))
        assertEquals(setOf(11, 12), runDailyWork().keys)
    }

    @Test
    fun signedInTasksAreUploadedPulledOnRefreshAndDeleted() {
        // Cleared here because host() in this class does not clear Firestore.
        FirebaseFirestore.getInstance().clear()
        signIn()
        val remote = FirebaseHelper().tasksCollection
        // A remote-only task 55, with state 2 and version 1, to be pulled on refresh.
        remote.document("55").set(Task(55, null, null, 0, 1000L, "remote note", "", 2, 1))
        // Local task 9 with state 1 is uploaded when the screen opens, after which it reads state
        // 2.
        tasks().insert(Task(9, true, null, 0, System.currentTimeMillis() + day, "feed", "", 1, 0))
        val main = tasksScreen()
        assertTrue(exists(remote.document("9")))
        assertEquals(2, tasks().getTaskById("9")!!.state)

        // The same reflection on the private listener as StoreTest's pull().
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        refresh.isAccessible = true
        (refresh.get(main.findViewById(R.id.swipe_refresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
        assertEquals("remote note", tasks().getTaskById("55")!!.title)

        row(main, "feed").performClick()
        settle()
        main.findViewById<View>(R.id.sheet_delete).performClick()
        okOnLatestDialog()
        // Deleting locally also deletes task 9's remote document, which leaves only 55.
        assertFalse(exists(remote.document("9")))
        assertEquals(listOf(55), tasks().getAllTasks().map { it.id })
    }

    @Test
    fun refreshKeepsATaskNotYetUploaded() {
        FirebaseFirestore.getInstance().clear()
        signIn()
        // A task with state 0 that was never uploaded; a refresh from an empty remote collection
        // must not remove it.
        tasks().insert(Task(8, null, null, 0, 1000L, "clean", "", 0, 0))
        val main = tasksScreen()
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        refresh.isAccessible = true
        (refresh.get(main.findViewById(R.id.swipe_refresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
        assertEquals("clean", tasks().getTaskById("8")?.title)
    }

    @Test
    fun aSelectedTaskShowsItsCheckboxInANewRow() {
        tasks().insert(Task(1, null, null, 0, 1000L, "feed", "", 0, 0))
        val main = tasksScreen()
        row(main, "feed").performLongClick()
        settle()
        row(main, "feed").performClick()
        settle()
        val list = main.findViewById<RecyclerView>(R.id.list)
        val position = main.tasksFrag.adapter.tasks.indexOfFirst { it?.title == "feed" }
        // A brand-new holder bound to the selected position must show the checkbox, so the
        // selection is applied at bind time and not only on the row that was clicked.
        val holder = list.adapter!!.createViewHolder(list, list.adapter!!.getItemViewType(position))
        list.adapter!!.bindViewHolder(holder, position)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.checkbox).visibility)
    }
}
