/*
 * Adapts a list of nullable tasks to a RecyclerView: non-null entries become task rows (type 1)
 * and null entries become native ad slots (type 2). A task row shows its alarm time in a 12-hour
 * chip and mirrors the fragment's selection mode and selectedTasks in a checkbox. An ad row starts
 * an ad load whose listener swaps the placeholder text for the ad template. Row clicks and
 * long-clicks call back into TasksFragment: in selection mode they toggle checks, otherwise a
 * click loads the tapped task into the bottom sheet and expands it. updateTasks swaps the whole
 * list and toggles the empty-state text.
 */
package com.torsatra.pigeons

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.Chip
import java.util.Calendar

/**
 * tasksList may hold nulls, and each null is an ad slot rather than a missing task.
 */
class TasksAdapter(tasksList: ArrayList<Task?>, private val fragment: TasksFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Others can read the list, but only updateTasks replaces it, so the empty-state view is
     * updated together with the list.
     */
    var tasks = tasksList
        private set

    override fun getItemCount(): Int {
        return tasks.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        var viewHolder: RecyclerView.ViewHolder? = null
        when(viewType) {
            1 -> {
                val view = inflater.inflate(R.layout.list_item_task, parent, false)
                viewHolder = TaskViewHolder(view, fragment)
            }
            2 -> {
                val view = inflater.inflate(R.layout.list_item_store_ad, parent, false)
                viewHolder = AdViewHolder(view)
            }
        }
        // getItemViewType only returns 1 or 2, so viewHolder is always set here; any other type
        // would throw on the !!.
        return viewHolder!!
    }

    // A null entry in the list marks an ad slot
    override fun getItemViewType(position: Int): Int {
        if (tasks[position] != null) {
            return 1
        }
        return 2
    }

    /**
     * Keeps the given list itself, not a copy, and rebinds every row. The empty check counts ad
     * slots too, so a list holding only nulls hides the no_tasks text. requireView throws if the
     * fragment has no view yet.
     */
    fun updateTasks(newList: ArrayList<Task?>, parent: TasksFragment) {
        tasks = newList
        this.notifyDataSetChanged()
        if (newList.isEmpty()) {
            parent.requireView().findViewById<TextView>(R.id.no_tasks).apply {
                visibility = View.VISIBLE
            }
        } else {
            parent.requireView().findViewById<TextView>(R.id.no_tasks).apply {
                visibility = View.GONE
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == 1) {
            holder as TaskViewHolder
            // View type 1 is only given to non-null entries, so the !! cannot fail while the list
            // is unchanged.
            val task: Task = tasks[position]!!
            holder.task = task
            val calendar = Calendar.getInstance().apply {
                timeInMillis = task.alarmDate
            }
            var hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)
            // Convert to a 12-hour clock
            val period: String
            // Worked cases: hour 0 becomes 12 AM, 12 stays 12 PM, 15 becomes 3 PM, and 9 stays 9
            // AM.
            if (hour == 0) {
                period = "AM"
                hour += 12
            } else if (hour == 12) {
                period = "PM"
            } else if (hour > 12) {
                hour -= 12
                period = "PM"
            } else {
                period = "AM"
            }
            holder.descriptionView.text = task.title
            // The alarm chip is shown only for tasks whose active flag is non-null; a recycled row
            // hides the previous task's chip.
            if (task.active != null) {
                holder.alarmChip.visibility = View.VISIBLE
                // Only minutes get a leading zero (7 shows as 07); hour, day and month do not.
                // Calendar.MONTH is zero-based, hence the + 1, so March prints as 3.
                holder.alarmChip.text = "$hour:${if (minute < 10) "0$minute" else minute.toString()} $period ${calendar.get(Calendar.DAY_OF_MONTH)}/${calendar.get(Calendar.MONTH) + 1}/${calendar.get(Calendar.YEAR)}"
            } else holder.alarmChip.visibility = View.GONE
            // Only an explicit false, not null, gets the done icon; otherwise the alarm icon.
            if (task.active != null && task.active == false) {
                holder.alarmChip.setChipIconResource(R.drawable.ic_action_alarm_done)
            } else holder.alarmChip.setChipIconResource(R.drawable.ic_action_alarm_on)
            // INVISIBLE rather than GONE keeps the checkbox's space, so the row layout does not
            // shift when selection mode toggles.
            if (!fragment.isSelectionMode) {
                holder.checkBox.visibility = View.INVISIBLE
            } else {
                holder.checkBox.visibility = View.VISIBLE
                // Both states are set explicitly because a recycled row keeps the previous task's
                // check state. Matching uses Task's equality via contains.
                if (fragment.selectedTasks.contains(task)) {
                    holder.checkBox.isChecked = true
                } else {
                    holder.checkBox.isChecked = false
                }
            }
        }
        // Every bind of an ad row builds a new AdLoader and sends a new request, including
        // re-binds of the same slot.
        if(holder.itemViewType == 2) {
            holder as AdViewHolder
            val builder = AdLoader.Builder(fragment.parent, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            val onUnifiedNativeAdLoadedListener = AdLoadedListener(holder)
            builder.forUnifiedNativeAd(onUnifiedNativeAdLoadedListener)
            builder.withNativeAdOptions(NativeAdOptions.Builder().build())
            val adLoader = builder.build()
            val adRequestBuilder = AdRequest.Builder()
            // The consent bundle from AppUtils is attached as AdMob network extras on every
            // request.
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, AppUtils.getConsentBundle(fragment.parent))
            adLoader.loadAd(adRequestBuilder.build())
        }
    }


    /**
     * AdLoadedListener hides adArea and shows adTemplate once an ad arrives.
     */
    class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val adTemplate: AdTemplateView = itemView.findViewById(R.id.my_template)
        val adArea: TextView = itemView.findViewById(R.id.ad_area)
    }

    /**
     * Listeners are attached once per holder in init; they read adapterPosition and task at click
     * time, so they follow whatever the holder is bound to now.
     */
    internal class TaskViewHolder(itemView: View, tasksFragment: TasksFragment) : RecyclerView.ViewHolder(itemView) {

        val descriptionView: TextView = itemView.findViewById(R.id.list_item_description)
        val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
        private val itemLayout: ConstraintLayout = itemView.findViewById(R.id.task_list_item)
        val alarmChip: Chip = itemView.findViewById(R.id.alarm)

        var task: Task? = null

        init {
            itemLayout.setOnLongClickListener(TaskLongClickListener(tasksFragment))
            checkBox.setOnClickListener {
                tasksFragment.onItemChecked(it, adapterPosition)
            }
            itemLayout.setOnClickListener {
                if (tasksFragment.isSelectionMode) {
                    checkBox.isChecked = !checkBox.isChecked
                    tasksFragment.onItemChecked(checkBox, adapterPosition)
                } else {
                    // A click outside selection mode does nothing unless the sheet is collapsed.
                    // task is set by onBindViewHolder, so the !! relies on the row having been
                    // bound.
                    if (tasksFragment.sheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                        tasksFragment.selectedTask = task!!
                        tasksFragment.updateBottomSheet()
                        tasksFragment.sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            }
        }

        /**
         * Returns true to consume the long press, so the row's click listener does not also fire
         * when the finger lifts.
         */
        internal class TaskLongClickListener(var fragment: TasksFragment) : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                if (fragment.isSelectionMode) {
                    fragment.parent.updateToolbar(0)
                } else {
                    // Outside selection mode the toolbar changes only when searchView.isIconified is
                    // true.
                    if (fragment.parent.searchView.isIconified) {
                        fragment.parent.updateToolbar(1)
                    }
                }
                return true
            }
        }
    }

    /**
     * Keeps the holder it was created for. An AdViewHolder is only reused for type 2 rows, so a
     * late-arriving ad still lands in an ad slot.
     */
    class AdLoadedListener(val holder: AdViewHolder) : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
        override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
            holder.adArea.visibility = View.GONE
            holder.adTemplate.apply {
                visibility = View.VISIBLE
                setNativeAd(unifiedNativeAd)
            }
        }
    }
}
