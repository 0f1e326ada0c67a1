package com.melbedex.notes.util

import android.content.DialogInterface

/**
 * [DismissClickListener] dismisses a dialog when one of its buttons is clicked
 */
internal object DismissClickListener : DialogInterface.OnClickListener {
    /**
     * The button index is ignored, so any button dismisses, and a null dialog does nothing.
     */
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        dialogInterface?.dismiss()
    }
}
