package com.melbedex.notes.fragment

import android.view.View

class EditorAltClickListener(
    private val fragment: EditorPagerFragment
): View.OnClickListener {
    override fun onClick(v: View?) {
        // Same event as the main action click, so both views trigger identical handling.
        fragment.viewModel.clickEvent.value = true
    }
}
