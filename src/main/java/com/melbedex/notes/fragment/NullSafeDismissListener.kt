/*
 * Dismisses the dialog on any button, and ignores the call if it is null.
 */
package com.melbedex.notes.fragment

import android.content.DialogInterface

object NullSafeDismissListener: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        if (di != null) {
            di.dismiss()
        }
    }
}
