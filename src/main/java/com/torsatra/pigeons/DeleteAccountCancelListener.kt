/*
 * Negative-button handler for the delete-account dialog; a click only cancels that dialog.
 */
package com.torsatra.pigeons

import android.content.DialogInterface

internal object DeleteAccountCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
