package com.melbedex.notes

import androidx.lifecycle.Observer

internal class EditorPinnedObserver(val activity: EditorActivity) : Observer<Boolean> {

    override fun onChanged(f: Boolean?) {
        // Null emissions are ignored, so setPinned only receives real values.
        f?.let {
            setPinned(activity, f)
        }
    }
}
