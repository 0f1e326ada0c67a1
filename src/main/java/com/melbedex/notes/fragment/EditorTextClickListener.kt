package com.melbedex.notes.fragment

import android.view.View

class EditorTextClickListener(
    private val fragment: EditorPagerFragment
): View.OnClickListener {
    override fun onClick(v: View?) {
        // Same event as a tap on the title, so both views trigger identical handling.
        fragment.viewModel.clickEvent.value = true
    }
}
