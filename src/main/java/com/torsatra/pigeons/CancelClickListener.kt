package com.torsatra.pigeons

import android.content.DialogInterface

/**
 * Does nothing on click. The dialog closes by itself when the button is pressed.
 */
internal object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
