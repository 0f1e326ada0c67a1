/*
 * Dialog button handler that closes the dialog whatever button was pressed.
 */
package com.melbedex.notes.fragment

import android.content.DialogInterface

object DismissListener: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
