/*
 * Closes the dialog whose button was pressed; a null dialog is ignored.
 */
package com.melbedex.notes

import android.content.DialogInterface

internal class DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        di?.dismiss()
    }
}
