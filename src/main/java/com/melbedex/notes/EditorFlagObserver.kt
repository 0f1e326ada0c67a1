package com.melbedex.notes

import androidx.lifecycle.Observer

internal class EditorFlagObserver(val activity: EditorActivity) : Observer<Boolean> {

    override fun onChanged(f: Boolean?) {
        // Null emissions are ignored, so setFlag only receives real values.
        f?.let {
            setFlag(activity, f)
        }
    }
}
