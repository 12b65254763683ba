package com.torsatra.pigeons

import android.content.DialogInterface

/**
 * An empty implementation of the click listener
 */
object NoOpClickListener : DialogInterface.OnClickListener {
    /**
     * Empty: a click has no effect beyond what the dialog itself does.
     */
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {

    }
}
