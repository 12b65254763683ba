package com.torsatra.pigeons

import android.content.DialogInterface

/**
 * Implementation of a cancel click listener
 */
object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        // Unlike dismiss, cancel also fires the dialog's cancel listener.
        dialogInterface.cancel()
    }
}
