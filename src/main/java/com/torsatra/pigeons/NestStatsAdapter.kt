/*
 * Shows nest statistics rows through one item layout and one holder type. A null entry is drawn as
 * the header row using string resources, and every other entry is drawn with its own numbers.
 */
package com.torsatra.pigeons

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class NestStatsAdapter(private val nestStatsList: ArrayList<NestStats?>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return nestStatsList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val listItemView =
            layoutInflater.inflate(R.layout.list_item_dashboard, parent, false)
        return NestStatsViewHolder(listItemView)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as NestStatsViewHolder
        val item = nestStatsList[position]
        // A null entry is the header row and gets the layout's header texts back, as its holder
        // may have shown a nest before
        if (item != null) {
            holder.nestNoView.text = item.nestNo.toString()
            holder.hatchedView.text = item.hatchedEggs.toString()
            // The rate is hatched eggs over twice the record count: a nest with 4 eggs from 2
            // records gives 4/4*100 = 100.00%. Entries built by the dashboard have a count of at
            // least 1.
            holder.successRateView.text = "${String.format("%.2f",(item.hatchedEggs.toDouble()/(item.count.toDouble()*2))*100)}%"
        } else {
            holder.nestNoView.setText(R.string.nest)
            holder.hatchedView.setText(R.string.hatched)
            holder.successRateView.setText(R.string.success_rate)
        }
    }
}
