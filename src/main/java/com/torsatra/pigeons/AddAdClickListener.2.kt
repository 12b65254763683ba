package com.torsatra.pigeons

import android.view.View
import androidx.navigation.findNavController

/**
 * Navigates with the controller found from the anchor view, not from the clicked view.
 */
class AddAdClickListener(private val anchorView: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        anchorView.findNavController().navigate(R.id.nav_add_ad)
    }
}
