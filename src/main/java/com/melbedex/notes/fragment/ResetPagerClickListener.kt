package com.melbedex.notes.fragment

import android.content.DialogInterface

/**
 * Resets the pager's values when the dialog is confirmed
 */
internal class ResetPagerClickListener(private val fragment: InfoPagerFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        fragment.viewModel.savedTime.setValue(0L)
        fragment.viewModel.resetRequested.setValue(true)
        // Both values are set first so that updatePager reads the zeroed time and the reset
        // request.
        fragment.updatePager()
    }
}
