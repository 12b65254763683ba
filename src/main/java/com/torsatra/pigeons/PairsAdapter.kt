/*
 * Binds a list of pairs to PairsFragment's RecyclerView, where a null entry stands for an ad slot
 * and gets its own view type. Pair rows show type, father, mother, added date, an alarm icon, nest
 * number and photo, while ad rows request a native ad into the template view. Taps and long
 * presses go back to the fragment: they switch selection mode through the activity toolbar, report
 * checked rows through onItemChecked, or fill and expand the detail sheet for the tapped pair.
 * updatePairs swaps in a whole new list and toggles the fragment's empty-list message.
 */
package com.torsatra.pigeons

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
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.bottomsheet.BottomSheetBehavior

import java.io.File
import java.util.ArrayList
import java.util.Calendar

class PairsAdapter(pairsList: ArrayList<Pair?>, pairsFragment: PairsFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Outside code can read the list, but only updatePairs replaces it.
     */
    var pairs: ArrayList<Pair?> = pairsList
        private set
    private val fragment: PairsFragment = pairsFragment

    override fun getItemCount() = pairs.size

    class PairViewHolder(itemView: View, pairsFragment: PairsFragment) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.list_item_image)
        val alarmImage: ImageView = itemView.findViewById(R.id.list_item_alarm_state)
        val description: TextView = itemView.findViewById(R.id.list_item_description)
        val nestNo: TextView = itemView.findViewById(R.id.nest_no)
        val layout: ConstraintLayout = itemView.findViewById(R.id.pair_list_item)
        /**
         * Set on each bind, so the click handler hands the fragment the pair currently shown in
         * this recycled row.
         */
        var pair: Pair? = null
        val checkbox: CheckBox = itemView.findViewById(R.id.checkbox)


        init {
            layout.setOnLongClickListener {
                // Long press leaves selection mode when it is active, and enters it only while the
                // activity's search view is closed. Returning true consumes the press.
                if (pairsFragment.isSelectionMode)
                    pairsFragment.parent.updateToolbar(0)
                else if (pairsFragment.parent.searchView.isIconified)
                    pairsFragment.parent.updateToolbar(1)
                true
            }

            // adapterPosition is read when the click happens, so it reflects where the row sits at
            // that moment.
            checkbox.setOnClickListener {view ->  pairsFragment.onItemChecked(view, adapterPosition) }

            // In selection mode a tap anywhere flips the checkbox and reports it just as a direct
            // checkbox tap does; otherwise the details open only from a collapsed sheet, so taps
            // while it is expanded or moving are ignored.
            layout.setOnClickListener {
                if (pairsFragment.isSelectionMode) {
                    checkbox.isChecked = !checkbox.isChecked
                    pairsFragment.onItemChecked(checkbox, adapterPosition)
                }
                else if (pairsFragment.sheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    pairsFragment.selectedPair = pair!!
                    pairsFragment.updateDetailSheet()
                    pairsFragment.sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }

        }
    }

    class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val template: AdTemplateView = itemView.findViewById(R.id.my_template)
        val adArea: TextView = itemView.findViewById(R.id.ad_area)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // View type 1 is a pair row and 2 an ad row; getItemViewType returns only these two, so
        // the null branch is not reached.
        val viewHolder: RecyclerView.ViewHolder? = when (viewType) {
            1 -> {
                val itemView = inflater.inflate(R.layout.list_item_pair, parent, false)
                PairViewHolder(itemView, fragment)
            }

            2 -> {
                 val itemView = inflater.inflate(R.layout.list_item_store_ad, parent, false)
                 AdViewHolder(itemView)
            }
            else -> {
                null
            }
        }
        return viewHolder!!}


    override fun getItemViewType(position: Int): Int {
        // Null entries are ad slots.
        return if (pairs[position] != null) 1 else 2
    }


    /**
     * notifyDataSetChanged rebinds every row because no diff is computed. The fragment's view must
     * already exist. A list holding only ad slots is not empty, so the no_pairs message stays
     * hidden.
     */
    fun updatePairs(newList: ArrayList<Pair?>, parent: PairsFragment) {
        this.pairs = newList
        notifyDataSetChanged()

        if (newList.isEmpty()) {
            parent.view!!.findViewById<TextView>(R.id.no_pairs).setVisibility(View.VISIBLE)
        }
        else
            parent.view!!.findViewById<TextView>(R.id.no_pairs).setVisibility(View.GONE)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            1 -> {
                holder as PairViewHolder
                // Type 1 is given only to non-null entries, so the assertion holds here.
                val currentPair = pairs[position]!!

                holder.pair = currentPair

                val cal = Calendar.getInstance()
                cal.timeInMillis = currentPair.addedDate
                // A parent field containing "id=" is treated as that prefix plus a stored pigeon's
                // id, as the pair form's picker writes it. For example, "id=42" looks up pigeon 42
                // and shows its colour, or else the bare id. Calendar months start at 0, so MONTH 2
                // prints as 3.
                holder.description.text = currentPair.pairType + " " + (if (currentPair.father.contains("id=")) {val pigeonDao = fragment.parent.pigeonsDB; val pigeonId = currentPair.father.substring(3); if (pigeonDao.findPigeonById(pigeonId) != null) pigeonDao.findPigeonById(pigeonId)!!.pigeonColor else currentPair.father.substring(3)} else currentPair.father) + " " + (if(currentPair.mother.contains("id=")) {val pigeonDao = fragment.parent.pigeonsDB; val pigeonId = currentPair.mother.substring(3); if (pigeonDao.findPigeonById(pigeonId) != null) pigeonDao.findPigeonById(pigeonId)!!.pigeonColor else currentPair.mother.substring(3)} else currentPair.mother) + "\n" + cal.get(Calendar.DAY_OF_MONTH).toString() + "/" + (cal.get(Calendar.MONTH) + 1 ).toString() + "/" + cal.get(Calendar.YEAR).toString()

                // A bell shows while an enabled alarm still lacks its count, for example
                // activeAlarm true with activeEggs null; a set hatchedAlarm otherwise shows done,
                // and anything else shows on. The last test holds whenever it is reached, so a
                // recycled row always gets a fresh icon.
                if ((currentPair.activeAlarm && (currentPair.activeEggs == null)) || (currentPair.hatchedAlarm && (currentPair.hatchedEggs == null))){
                    holder.alarmImage.setImageResource(R.drawable.ic_action_notify)
                }
                else if (currentPair.hatchedAlarm){
                    holder.alarmImage.setImageResource(R.drawable.ic_action_alarm_done)
                }
                else if (!(currentPair.hatchedAlarm)){
                    holder.alarmImage.setImageResource(R.drawable.ic_action_alarm_on)
                }

                holder.nestNo.setText(currentPair.nestNo.toString())

                if (currentPair.image != null) {
                    // The cache signature uses the file's modification time, so an edited photo at
                    // the same path is loaded again instead of served from Glide's cache; clear()
                    // stops a recycled row from keeping the previous pair's image.
                    Glide.with(fragment).load(currentPair.image).apply(RequestOptions().signature(ObjectKey(try { ObjectKey(File(currentPair.image).lastModified()) } catch (e: Exception) { 1 }))).into(holder.image)
                } else Glide.with(fragment).clear(holder.image)

                // Each branch sets both visibility and checked state, because holders are recycled
                // between pairs. INVISIBLE keeps the checkbox's space in the layout.
                if (!fragment.isSelectionMode) {
                    holder.checkbox.setVisibility(View.INVISIBLE)
                }

                else if (fragment.selectedPairs.contains(currentPair)) {
                    holder.checkbox.setVisibility(View.VISIBLE)
                    holder.checkbox.isChecked = true
                }
                else {
                    holder.checkbox.setVisibility(View.VISIBLE)
                    holder.checkbox.isChecked = false
                }
            }

            2 -> {
                holder as AdViewHolder

                // A new loader and request are built on every bind of an ad row, with the bundle
                // from AppUtils.getConsentBundle attached as AdMob network extras.
                val builder = AdLoader.Builder(fragment.parent, "ca-app-pub-0000000000000000/0000000000")
                builder.forUnifiedNativeAd(object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener{
                    override fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd) {
                        // No failure listener is set, so only a successful load hides the
                        // placeholder text and shows the template.
                        holder.adArea.visibility = View.GONE
                        holder.template.visibility = View.VISIBLE
                        holder.template.setNativeAd(ad)
                    }
                })
                val adOptions: NativeAdOptions = NativeAdOptions.Builder().build()
                builder.withNativeAdOptions(adOptions)
                val adLoader: AdLoader = builder.build()
                adLoader.loadAd(AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, AppUtils.getConsentBundle(fragment.parent)).build())
            }
        }
    }

}
