/*
 * Holds the three text views of a nest statistics row. They are looked up once when the holder is
 * created, so binding only sets their text.
 */
package com.torsatra.pigeons

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class NestStatsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val nestNoView: TextView
    val hatchedView: TextView
    val successRateView: TextView

    init {
        nestNoView = view.findViewById(R.id.nest_no)
        hatchedView = view.findViewById(R.id.hatched_no)
        successRateView = view.findViewById(R.id.success_rate_no)
    }
}
