/*
 * Pushes each non-null name emitted by the observed data into the editor through setName.
 */
package com.melbedex.notes

import androidx.lifecycle.Observer

internal class EditorNameObserver(val activity: EditorActivity) : Observer<String> {

    override fun onChanged(name: String?) {
        name?.let {
            setName(activity, name)
        }
    }
}
