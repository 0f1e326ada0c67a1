package com.melbedex.notes.fragment

import android.content.DialogInterface

/**
 * A [DialogInterface.OnClickListener] that dismisses the dialog.
 */
internal object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di?.dismiss()
    }
}
