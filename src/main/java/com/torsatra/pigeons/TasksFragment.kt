/*
 * Shows the user's tasks in a list with a bottom sheet for the selected task, keeps an exact alarm
 * pending for each active task, and syncs tasks with a remote Firestore collection when the user
 * is signed in. onViewCreated wires the views and attaches one of two observers to the view
 * model's live task list, chosen by sign-in state. Each emission goes through displayTasks, and
 * alarm scheduling then runs on a background thread. Task state is an integer shared by the local
 * database and remote documents: 0, 1 and 2 as noted in updateBottomSheet, and 3 for a task marked
 * deleted. The observer uploads state-1 tasks and removes state-3 ones, and fetchRemoteTasks pulls
 * remote changes on swipe-to-refresh.
 */
package com.torsatra.pigeons

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

class TasksFragment : Fragment() {

    lateinit var parent: MainActivity
    lateinit var sheetBehavior: BottomSheetBehavior<View>
    lateinit var selectedTask: Task
    lateinit var adapter: TasksAdapter
    var isSelectionMode = false
    var selectedCount = 0
    val selectedTasks = arrayListOf<Task>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tasks, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Getting the parent Activity
        parent = activity as MainActivity
        // Registers this fragment on the activity. Every other method reads parent, so none of
        // them may run before this point.
        parent.tasksFrag = this

        val toolbar = parent.findViewById<MaterialToolbar>(ViewIds.mainToolbar)
        toolbar.title = getString(R.string.tasks)
        val navigationView = parent.findViewById<NavigationView>(ViewIds.nav_view)
        val menu = navigationView.menu
        // Checks the drawer item at index 6. getItem throws if the menu has fewer than seven
        // items.
        val item = menu.getItem(6)
        item.isChecked = true
        // Makes the activity rebuild its options menu for this screen.
        parent.invalidateOptionsMenu()

        // Setting the list view
        view.findViewById<RecyclerView>(ViewIds.list).setHasFixedSize(false)
        view.findViewById<RecyclerView>(ViewIds.list).layoutManager = LinearLayoutManager(parent)
        adapter = TasksAdapter(arrayListOf(), this)
        view.findViewById<RecyclerView>(ViewIds.list).adapter = adapter
        if (adapter.tasks.isEmpty())
            view.findViewById<TextView>(ViewIds.no_tasks).visibility = View.VISIBLE
        else
            view.findViewById<TextView>(ViewIds.no_tasks).visibility = View.GONE

        // Setting up the behavior of bottom sheet
        sheetBehavior = BottomSheetBehavior.from(view.findViewById<LinearLayout>(ViewIds.sheet_task))
        view.findViewById<TextView>(ViewIds.sheet_description).movementMethod = ScrollingMovementMethod()
        // The callback added below shows the add button again whenever the sheet returns to this
        // collapsed state.
        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

        // Signed-out users observe all tasks and get no sync. Signed-in users observe all tasks,
        // those marked deleted (state 3) included, through TasksListObserver, which also syncs.
        if (parent.mAuth.currentUser == null) {
            parent.tasksViewModel.allTasksLive.observe(viewLifecycleOwner, object : Observer<List<Task>> {
                override fun onChanged(list: List<Task>?) {
                    // The list is copied so displayTasks gets its own ArrayList. The background
                    // loop below still reads the original list.
                    displayTasks(ArrayList(list!!))
                    // Scheduling runs off the main thread. It goes through every task in the
                    // emission, whatever its state.
                    AsyncTask.execute(object : Runnable {
                        override fun run() {
                            for (task in list) {
                                if (task.active != null && task.active == true) {
                                    val intent = Intent(parent, TaskReceiver::class.java)
                                    intent.putExtra("id", task.id)
                                    val am = parent.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                                    // With FLAG_NO_CREATE this only looks up an existing broadcast
                                    // for this request code (task.id) and intent; the intent
                                    // extras are not part of the match. It returns null when none
                                    // exists, so an alarm that is already pending is left alone.
                                    val pending = PendingIntent.getBroadcast(parent.applicationContext, task.id, intent, PendingIntent.FLAG_NO_CREATE)
                                    // Only schedule the alarm when none is pending for this task yet
                                    if (pending == null) {
                                        // FLAG_CANCEL_CURRENT drops any stale PendingIntent for
                                        // the same request code before creating a new one.
                                        val operation = PendingIntent.getBroadcast(parent.applicationContext, task.id, intent, PendingIntent.FLAG_CANCEL_CURRENT)
                                        // From API 23, setExactAndAllowWhileIdle lets the alarm
                                        // fire during Doze. Older versions use setExact.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, task.alarmDate, operation)
                                        else
                                            am.setExact(AlarmManager.RTC_WAKEUP, task.alarmDate, operation)
                                    }
                                }
                            }
                        }
                    })
                }
            })
        } else {
            // The same LiveData is observed as in the signed-out branch, but TasksListObserver
            // also does the sync work.
            parent.tasksViewModel.allTasksLive.observe(viewLifecycleOwner, TasksListObserver())
        }

        val analytics = FirebaseAnalytics.getInstance(parent)
        // The class's simple name is logged as both the screen name and the screen class override.
        analytics.setCurrentScreen(parent, TasksFragment::class.java.simpleName, TasksFragment::class.java.simpleName)

        requireView().findViewById<ImageView>(ViewIds.sheet_edit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                val extras = Bundle()
                // Edit mode passes state 2 together with the task id as a string. The add button
                // below passes state 1 and no id.
                extras.putInt("state", 2)
                extras.putString("noteID", selectedTask.id.toString())
                Navigation.findNavController(view).navigate(R.id.action_nav_notes_to_nav_add_task, extras)
            }
        })

        requireView().findViewById<ImageView>(ViewIds.sheet_delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(getString(R.string.action_delete))
                    .setMessage(getString(R.string.are_you_sure_to_delete_it))
                    .setPositiveButton(getString(R.string.ok)) { _, _ ->
                        if ((parent.mAuth.currentUser != null) && parent.pref.getBoolean("sync_state", false)) {
                            // Marked for deletion; removed locally once deleted remotely
                            selectedTask.state = 3
                            parent.tasksViewModel.update(selectedTask)
                        } else {
                            parent.tasksViewModel.delete(selectedTask)
                        }
                        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    }
                    .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                    .setIcon(R.drawable.ic_action_delete_dark)
                    .show()
            }
        })

        // updateBottomSheet hides the add button. This callback is what brings it back once the
        // sheet collapses.
        sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    requireView().findViewById<ExtendedFloatingActionButton>(ViewIds.fab_add_task).show()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh).setOnRefreshListener(
            object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // fetchRemoteTasks only starts asynchronous requests and returns at once. The
                    // spinner is therefore cleared here, before any remote results arrive.
                    fetchRemoteTasks()
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh).isRefreshing = false
                }
            }
        )

        requireView().findViewById<ExtendedFloatingActionButton>(ViewIds.fab_add_task).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                val extras = Bundle()
                // State 1 opens the add-task screen with no task id.
                extras.putInt("state", 1)
                val navController = Navigation.findNavController(view)
                navController.navigate(R.id.nav_add_task, extras)
            }
        })
    }


    /**
     * Merges remote tasks into the local store when the user is signed in and sync is on. Missing
     * tasks are inserted, newer versions replace local ones, and synced local tasks absent remotely
     * are deleted.
     */
    private fun fetchRemoteTasks() {
        // Nothing is fetched unless the user is signed in and the "sync_state" preference is true.
        if (parent.mAuth.currentUser != null) {
            if (parent.pref.getBoolean("sync_state", false)) {
                FirebaseHelper().tasksCollection.get().addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                    override fun onSuccess(query: QuerySnapshot?) {
                        if (!query!!.isEmpty) {
                            for (documentSnapshot in query) {
                                // An id with no local row is inserted with state 2, because it
                                // already exists remotely. Firestore returns whole numbers as
                                // Long, so they are narrowed with toInt. Only "repeat" may be
                                // absent (it becomes null); any other missing field makes its cast
                                // throw.
                                if (parent.tasksDB.countById(documentSnapshot.id) == 0) {
                                    parent.tasksViewModel
                                        .insert(Task(Integer.parseInt(documentSnapshot.id),
                                            documentSnapshot.get("active") as Boolean?,
                                            if (documentSnapshot.get("repeat") != null)
                                                (documentSnapshot.get("repeat") as Long).toInt() else null,
                                            (documentSnapshot.get("repeatValue") as Long).toInt(),
                                            documentSnapshot.get("alarmDate") as Long,
                                            documentSnapshot.get("title") as String,
                                            documentSnapshot.get("notes") as String,
                                            2,
                                            (documentSnapshot.get("version") as Long).toInt()))
                                } else {
                                    // Only take the remote task when its version is newer than the local one
                                    val newVersion: Boolean = try {
                                        (documentSnapshot.get("version") as Long).toInt() > parent.tasksDB.getTaskById(
                                            documentSnapshot.id
                                        )!!.version
                                    } catch (e: Exception) {
                                        false
                                    }
                                    if (newVersion) {
                                        // The replacement is rebuilt from the document fields and
                                        // stored with state 2, whatever state the local copy had.
                                        parent.tasksViewModel.update(
                                            Task(Integer.parseInt(documentSnapshot.id),
                                                documentSnapshot.get("active") as Boolean?,
                                                if (documentSnapshot.get("repeat") != null)
                                                    (documentSnapshot.get("repeat") as Long).toInt() else null,
                                                (documentSnapshot.get("repeatValue") as Long).toInt(),
                                                documentSnapshot.get("alarmDate") as Long,
                                                documentSnapshot.get("title") as String,
                                                documentSnapshot.get("notes") as String,
                                                2,
                                                (documentSnapshot.get("version") as Long).toInt()
                                            )
                                        )
                                    }
                                }
                            }
                        }

                        // Local tasks that no longer exist remotely are removed
                        for (task in parent.tasksDB.getAllTasks()) {
                            // Each local task is looked up by its own document id, one request per
                            // task. A synced task (state 2) is deleted locally only when that
                            // document does not exist; one not yet uploaded has no document yet.
                            FirebaseHelper().tasksCollection.document(task.id.toString()).get().addOnSuccessListener(
                                object : OnSuccessListener<DocumentSnapshot> {
                                    // task is the object read by getAllTasks when this request was
                                    // issued. Its state is checked as it was at that moment, not
                                    // reread when the response arrives.
                                    override fun onSuccess(documentSnapshot: DocumentSnapshot?) {
                                        if (!documentSnapshot!!.exists() && task.state == 2) {
                                            parent.tasksViewModel.delete(task)
                                        }
                                    }
                                })
                        }
                    }
                })
            }
        }
    }


    /**
     * Handles each emission for signed-in users in three steps. First, when sync is on, it pushes
     * state-1 tasks and removes state-3 ones. Next, it displays the list without state-3 tasks.
     * Last, it schedules pending alarms.
     */
    inner class TasksListObserver : Observer<List<Task>> {
        override fun onChanged(list: List<Task>?) {
            // When the preference is off, tasks stay in states 1 and 3 until a later emission
            // arrives with it on.
            if (parent.pref.getBoolean("sync_state", false) && (list != null))
                for (task in list) {
                    when (task.state) {
                        // Pending upload
                        1 -> {
                            // The state only changes after the remote write succeeds. Until then,
                            // every emission uploads a state-1 task again.
                            markUploaded(task)
                        }
                        // Pending delete
                        3 -> {
                            // The local row is deleted only once the remote delete succeeds. The
                            // database change then emits a new list without it.
                            FirebaseHelper().tasksCollection.document(task.id.toString()).delete()
                                .addOnSuccessListener(object : OnSuccessListener<Void> {
                                    override fun onSuccess(result: Void?) {
                                        parent.tasksViewModel.delete(task)
                                    }
                                })
                        }
                    }
                }
            // A state-3 task stays in the database until its remote delete completes, but is
            // hidden from the list in the meantime.
            val displayedList = ArrayList<Task>()
            displayedList.addAll(list!!)
            for (task in list)
            {
                if (task.state == 3) {
                    displayedList.remove(task)

                }
            }
            displayTasks(displayedList)
            // Same scheduling as in the signed-out observer. Active tasks in any state get an
            // alarm if none is pending.
            AsyncTask.execute(object : Runnable {
                override fun run() {
                    for (task in list) {
                        if (task.active != null && task.active == true) {
                            val intent = Intent(parent, TaskReceiver::class.java)
                            intent.putExtra("id", task.id)
                            val am = parent.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                            val pending = PendingIntent.getBroadcast(
                                    parent.applicationContext,
                                    task.id,
                                    intent,
                                    PendingIntent.FLAG_NO_CREATE
                                )
                            // Only schedule the alarm when none is pending for this task yet
                            if (pending == null) {
                                val operation = PendingIntent.getBroadcast(
                                        parent.applicationContext,
                                        task.id,
                                        intent,
                                        PendingIntent.FLAG_CANCEL_CURRENT
                                    )
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    am.setExactAndAllowWhileIdle(
                                        AlarmManager.RTC_WAKEUP,
                                        task.alarmDate,
                                        operation
                                    )
                                else
                                    am.setExact(AlarmManager.RTC_WAKEUP, task.alarmDate, operation)
                            }
                        }
                    }
                }
            })
        }
    }

    /*
    * Uploads the task and, once it is stored remotely,
    * saves it locally with the uploaded state
    * */
    private fun markUploaded(task: Task) {
        // The document key is the task id as a string, the same key fetchRemoteTasks turns back
        // into an Int with parseInt. The Task object is written as it is, still holding state 1.
        FirebaseHelper().tasksCollection.document(task.id.toString()).set(task)
            .addOnSuccessListener(object : OnSuccessListener<Void> {
                override fun onSuccess(result: Void?) {
                    // The object passed in is changed to state 2 and saved. The resulting emission
                    // skips it in the sync loop.
                    task.state = 2
                    parent.tasksViewModel.update(task)
                }
            })
    }

    /**
     * Copies the tasks into the activity's taskList and passes the adapter a list that can start
     * with a null slot. For a user who is not pro, with tasks A and B, the adapter gets [null, A,
     * B], so adapter position p matches taskList index p - 1. An empty list gets no null slot.
     */
    private fun displayTasks(list: ArrayList<Task>) {
        parent.taskList.clear()
        parent.taskList.addAll(list)
        val combinedList: ArrayList<Task?> = ArrayList()
        if (!AppUtils.isProUser(parent) && list.size >= 1)
            combinedList.add(null)
        combinedList.addAll(list)
        adapter.updateTasks(combinedList, this)
    }

    /**
     * The CheckBox's state is read after it toggles, so checked means it was just selected.
     * position indexes adapter.tasks, including any leading null slot.
     */
    fun onItemChecked(view: View?, position: Int) {
        if ((view as CheckBox).isChecked) {
            selectedTasks.add(adapter.tasks[position]!!)
            // selectedCount goes up on each check and down on each uncheck, and feeds the title.
            selectedCount++
            updateTitleForSelection(selectedCount)
        } else {
            selectedTasks.remove(adapter.tasks[position])
            selectedCount--
            updateTitleForSelection(selectedCount)
        }
    }

    /**
     * Both branches produce "<count> " followed by the string resource. For example, 3 gives "3 "
     * plus that text.
     */
    fun updateTitleForSelection(count: Int) {
        if (count == 0)
            parent.title = "0 " + getString(R.string.task_selected)
        else
            parent.title = count.toString() + " " + getString(R.string.task_selected)
    }

    /**
     * Fills the bottom sheet from selectedTask and hides the add button; the sheet callback shows
     * it again on collapse. active true shows the alarm-on icon, while false or null shows
     * alarm-done. A state outside 0 to 2 leaves the upload icon as it was.
     */
    fun updateBottomSheet() {
        requireView().findViewById<ExtendedFloatingActionButton>(ViewIds.fab_add_task).hide()
        val description = requireView().findViewById<TextView>(ViewIds.sheet_description)
        description.text = "${selectedTask.title}\n\n${selectedTask.notes}"
        if (selectedTask.active != null)
            if (selectedTask.active == true)
                requireView().findViewById<ImageView>(ViewIds.sheet_alarm_state).setImageResource(R.drawable.ic_action_alarm_on)
            else
                requireView().findViewById<ImageView>(ViewIds.sheet_alarm_state).setImageResource(R.drawable.ic_action_alarm_done)
        else
            requireView().findViewById<ImageView>(ViewIds.sheet_alarm_state).setImageResource(R.drawable.ic_action_alarm_done)

        // 0: not uploaded, 1: pending upload, 2: uploaded
        when (selectedTask.state)
        {
            0 -> {
                requireView().findViewById<ImageView>(ViewIds.sheet_upload_state)
                    .setImageResource(R.drawable.ic_action_cloud_off)
            }
            1 -> {
                requireView().findViewById<ImageView>(ViewIds.sheet_upload_state)
                    .setImageResource(R.drawable.ic_action_cloud_upload)
            }
            2 -> {
                requireView().findViewById<ImageView>(ViewIds.sheet_upload_state)
                    .setImageResource(R.drawable.ic_action_cloud_done)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
