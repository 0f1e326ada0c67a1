/*
 * Dialog button handler that clears the editor's dirty flag, reports a cancelled result and
 * finishes the editor activity.
 */
package com.melbedex.notes

import android.app.Activity
import android.content.DialogInterface

internal class DiscardEditorListener(val activity: EditorActivity) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        getEditorViewModel(activity).dirtyFlag.value = false
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }
}
