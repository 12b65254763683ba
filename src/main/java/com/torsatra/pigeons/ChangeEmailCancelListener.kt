/*
 * Negative-button handler for the change-email dialog; a click only cancels that dialog.
 */
package com.torsatra.pigeons

import android.content.DialogInterface

internal object ChangeEmailCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
