package com.melbedex.notes.fragment

import android.content.DialogInterface
import android.widget.EditText

class TextInputConfirmListener(private val fragment: InfoPagerFragment,
                               private val input: EditText)
    : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        // With a null dialog the input is discarded and nothing is updated.
        if (di != null) {
            fragment.password = input.text.toString()
            // The new password is published to the ViewModel before refresh, then the dialog closes.
            fragment.viewModel.typedPassword.value = fragment.password
            fragment.refresh()
            di.dismiss()
        }
    }
}
