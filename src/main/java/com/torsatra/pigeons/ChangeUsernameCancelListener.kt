/*
 * Negative-button handler for the change-username dialog; a click only cancels that dialog.
 */
package com.torsatra.pigeons

import android.content.DialogInterface

internal object ChangeUsernameCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
