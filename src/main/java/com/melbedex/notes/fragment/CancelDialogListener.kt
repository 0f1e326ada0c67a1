package com.melbedex.notes.fragment

import android.content.DialogInterface

/**
 * A [DialogInterface.OnClickListener] that dismisses the dialog.
 */
internal object CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di?.dismiss()
    }
}
