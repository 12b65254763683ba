/*
 * Negative-button handler for the hatched-days counter dialog; a click only cancels that dialog.
 */
package com.torsatra.pigeons

import android.content.DialogInterface

internal object HatchedDaysCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
