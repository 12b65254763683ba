package com.torsatra.pigeons

import android.view.View
import androidx.navigation.Navigation

/**
 * Opens the add ad screen from the given view
 */
class AddAdClickListener(private val view: View) : View.OnClickListener {
    /**
     * Navigates from the view given at construction, not the clicked one.
     */
    override fun onClick(v: View?) {
        Navigation.findNavController(view).navigate(R.id.nav_add_ad)
    }
}
