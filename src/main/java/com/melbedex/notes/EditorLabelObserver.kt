package com.melbedex.notes

import androidx.lifecycle.Observer

internal class EditorLabelObserver(val activity: EditorActivity) : Observer<String> {

    override fun onChanged(l: String?) {
        // Null emissions are ignored, so setLabel only receives real values.
        l?.let {
            setLabel(activity, l)
        }
    }
}
