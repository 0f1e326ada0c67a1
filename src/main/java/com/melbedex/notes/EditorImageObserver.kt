package com.melbedex.notes

import androidx.lifecycle.Observer

internal class EditorImageObserver(val activity: EditorActivity) : Observer<ByteArray> {

    override fun onChanged(t: ByteArray?) {
        // Null emissions are ignored, so setImage only receives real values.
        t?.let {
            setImage(activity, t)
        }
    }
}
