/*
 * Shared dialog button listener that only cancels the clicked dialog.
 */
package com.torsatra.pigeons

import android.content.DialogInterface

object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.cancel()
    }
}
