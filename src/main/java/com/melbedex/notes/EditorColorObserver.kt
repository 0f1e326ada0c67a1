package com.melbedex.notes

import androidx.lifecycle.Observer

internal class EditorColorObserver(val activity: EditorActivity) : Observer<Int> {

    override fun onChanged(i: Int?) {
        // Null emissions are ignored, so setColor only receives real values.
        i?.let {
            setColor(activity, i)
        }
    }
}
