package com.melbedex.notes.fragment

import android.view.View

/**
 * Click listener that does nothing.
 */
internal object NoOpClickListener : View.OnClickListener {
    // Nothing
    override fun onClick(view: View?) {
        // A single shared instance; a click here has no effect.
        return
    }
}
