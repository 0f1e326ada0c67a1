package com.melbedex.notes

import androidx.lifecycle.Observer

internal class EditorAlarmObserver(val activity: EditorActivity) : Observer<Long> {

    override fun onChanged(t: Long?) {
        // Null emissions are ignored, so setAlarm only receives real values.
        t?.let {
            setAlarm(activity, t)
        }
    }
}
