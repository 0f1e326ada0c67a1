package com.melbedex.notes

import androidx.lifecycle.Observer

internal class EditorIntObserver(val activity: EditorActivity) : Observer<Int> {

    override fun onChanged(i: Int?) {
        // Null emissions are ignored, so setIntField only receives real values.
        i?.let {
            setIntField(activity, i)
        }
    }
}
