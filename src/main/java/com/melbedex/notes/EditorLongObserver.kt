package com.melbedex.notes

import androidx.lifecycle.Observer

internal class EditorLongObserver(val activity: EditorActivity) : Observer<Long> {

    override fun onChanged(t: Long?) {
        // Null emissions are ignored, so setLongField only receives real values.
        t?.let {
            setLongField(activity, t)
        }
    }
}
