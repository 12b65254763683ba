/*
 * A click handler that navigates to the feedbacks destination using the navigation controller that
 * owns the given view, not the clicked one.
 */
package com.torsatra.pigeons

import android.view.View
import androidx.navigation.findNavController

class OpenFeedbacksClickListener(private val view: View): View.OnClickListener {
    override fun onClick(v: View?) {
        view.findNavController().navigate(R.id.nav_my_feedbacks)
    }

}
