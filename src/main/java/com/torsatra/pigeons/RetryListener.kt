/*
 * Handles a click by navigating to nav_my_feedbacks through the NavController found from rootView.
 */
package com.torsatra.pigeons

import android.view.View
import androidx.navigation.findNavController

class RetryListener(private val rootView: View) : View.OnClickListener {
    override fun onClick(view: View) {
        rootView.findNavController().navigate(R.id.nav_my_feedbacks)
    }
}
