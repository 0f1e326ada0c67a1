/*
 * Pushes each non-null text emitted by the observed data into the editor through setText.
 */
package com.melbedex.notes

import androidx.lifecycle.Observer

internal class EditorTextObserver(val activity: EditorActivity) : Observer<String> {

    override fun onChanged(t: String?) {
        t?.let {
            setText(activity, t)
        }
    }
}
