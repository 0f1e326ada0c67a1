/*
 * Tapping the title sets the editor view model's click event to true.
 */
package com.melbedex.notes.fragment

import android.view.View

class EditorTitleClickListener(private val fragment: EditorPagerFragment)
    : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.viewModel.clickEvent.value = true
    }
}
