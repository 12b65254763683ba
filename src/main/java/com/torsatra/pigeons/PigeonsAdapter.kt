/*
 * Binds pigeons to PigeonsFragment's RecyclerView, each row showing the photo, the ring id on a
 * gender-coloured background and, in selection mode, a checkbox. Taps and long presses go back to
 * the fragment: long presses switch selection mode through the activity toolbar, taps either flip
 * and report the checkbox through onItemChecked or fill and expand the detail sheet for the tapped
 * pigeon. updatePigeons swaps in a new list and toggles the no_pigeons message.
 */
package com.torsatra.pigeons

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.bottomsheet.BottomSheetBehavior

import java.io.File
import java.util.ArrayList

class PigeonsAdapter(pigeonsList: ArrayList<Pigeon>, pigeonsFragment: PigeonsFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var pigeons: ArrayList<Pigeon> = pigeonsList
        private set
    private val fragment: PigeonsFragment = pigeonsFragment

    override fun getItemCount() = pigeons.size

    class PigeonViewHolder(itemView: View, pigeonsFragment: PigeonsFragment) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.list_item_image)
        val ringIdView: TextView = itemView.findViewById(R.id.no_image_text)
        val layout: ConstraintLayout = itemView.findViewById(R.id.pigeon_list_item)
        /**
         * Set on each bind, so the click handler hands the fragment the pigeon this recycled row
         * currently shows.
         */
        var pigeon: Pigeon? = null
        val checkbox: CheckBox = itemView.findViewById(R.id.checkbox)

        init {
            // Long press leaves selection mode when it is active, and enters it only while the
            // activity's search view is closed. Returning true consumes the press.
            layout.setOnLongClickListener {
                if (pigeonsFragment.isSelectionMode)
                    pigeonsFragment.parent.updateToolbar(0)
                else if (pigeonsFragment.parent.searchView.isIconified)
                    pigeonsFragment.parent.updateToolbar(1)
                true
            }

            checkbox.setOnClickListener {view ->  pigeonsFragment.onItemChecked(view, adapterPosition) }

            // In selection mode a tap anywhere acts like a checkbox tap; otherwise the details
            // open only from a collapsed sheet, so taps while it is expanded or moving are
            // ignored.
            layout.setOnClickListener {
                if (pigeonsFragment.isSelectionMode) {
                    checkbox.isChecked = !checkbox.isChecked
                    pigeonsFragment.onItemChecked(checkbox, adapterPosition)
                }
                else if (pigeonsFragment.sheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    pigeonsFragment.selectedPigeon = pigeon!!
                    pigeonsFragment.updateSheetDetails()
                    pigeonsFragment.sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
    }

    /**
     * Every row uses one layout, so viewType is not consulted.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_pigeon, parent, false)
        return PigeonViewHolder(view, fragment)
    }


    /**
     * notifyDataSetChanged rebinds every row because no diff is computed; the fragment's view must
     * already exist.
     */
    fun updatePigeons(newList: ArrayList<Pigeon>, parent: PigeonsFragment) {
        pigeons = newList
        notifyDataSetChanged()

        if (newList.isEmpty()) {
            parent.view!!.findViewById<TextView>(R.id.no_pigeons).setVisibility(View.VISIBLE)
        }
        else
            parent.view!!.findViewById<TextView>(R.id.no_pigeons).setVisibility(View.GONE)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as PigeonViewHolder
        val currentPigeon = pigeons[position]

        holder.pigeon = currentPigeon


        // The cache signature uses the file's modification time, so an edited photo at the same
        // path loads again; clear() stops a recycled row keeping the previous pigeon's image.
        if (currentPigeon.image != null) {
            Glide.with(fragment).load(currentPigeon.image).apply(RequestOptions().signature(ObjectKey(try { ObjectKey(File(currentPigeon.image).lastModified()) } catch (e: Exception) { 1 }))).into(holder.image)
        } else Glide.with(fragment).clear(holder.image)
        holder.ringIdView.text = currentPigeon.ringId


        // Gender 0 takes R.color.male, 1 takes R.color.female, and any other value gray.
        when(currentPigeon.gender) {
            (0) -> { holder.ringIdView.setBackgroundColor(fragment.resources.getColor(R.color.male)) }
            (1) -> { holder.ringIdView.setBackgroundColor(fragment.resources.getColor(R.color.female)) }
            else -> { holder.ringIdView.setBackgroundColor(Color.GRAY) }
        }

        // Each branch sets visibility and checked state, since holders are recycled; INVISIBLE
        // keeps the checkbox's space.
        if (!fragment.isSelectionMode) {
            holder.checkbox.setVisibility(View.INVISIBLE)
        }

        else if (fragment.selectedPigeons.contains(currentPigeon)) {
            holder.checkbox.setVisibility(View.VISIBLE)
            holder.checkbox.isChecked = true
        }
        else {
            holder.checkbox.setVisibility(View.VISIBLE)
            holder.checkbox.isChecked = false
        }


    }

}
