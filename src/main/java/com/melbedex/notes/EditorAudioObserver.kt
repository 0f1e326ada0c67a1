package com.melbedex.notes

import androidx.lifecycle.Observer

internal class EditorAudioObserver(val activity: EditorActivity) : Observer<ByteArray> {

    override fun onChanged(t: ByteArray?) {
        // Null emissions are ignored, so setAudio only receives real values.
        t?.let {
            setAudio(activity, t)
        }
    }
}
