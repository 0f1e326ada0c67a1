package com.melbedex.notes

import androidx.lifecycle.Observer

internal class EditorPasswordObserver(val activity: EditorActivity) : Observer<String> {

    override fun onChanged(l: String?) {
        // Null emissions are ignored, so setPassword only receives real values.
        l?.let {
            setPassword(activity, l)
        }
    }
}
