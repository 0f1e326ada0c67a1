package com.melbedex.notes

import androidx.lifecycle.Observer

internal class EditorDrawingObserver(val activity: EditorActivity) : Observer<ByteArray> {

    override fun onChanged(t: ByteArray?) {
        // Null emissions are ignored, so setDrawing only receives real values.
        t?.let {
            setDrawing(activity, t)
        }
    }
}
