/*
 * Negative-button handler for the change-password dialog; a click only cancels that dialog.
 */
package com.torsatra.pigeons

import android.content.DialogInterface

internal object ChangePasswordCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
