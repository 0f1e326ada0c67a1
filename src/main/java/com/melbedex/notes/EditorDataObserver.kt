package com.melbedex.notes

import androidx.lifecycle.Observer

internal class EditorDataObserver(val activity: EditorActivity) : Observer<ByteArray> {

    override fun onChanged(t: ByteArray?) {
        // Null emissions are ignored, so setData only receives real values.
        t?.let {
            setData(activity, t)
        }
    }
}
