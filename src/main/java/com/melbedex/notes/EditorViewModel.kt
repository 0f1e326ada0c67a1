package com.melbedex.notes

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Events of the editor's pages, scoped to EditorActivity: taps (clickEvent), the chosen reminder
 * (savedTime), a reminder reset (resetRequested) and the typed note password (typedPassword).
 * dirtyFlag is true while there are unsaved edits.
 */
class EditorViewModel : ViewModel() {
    val dirtyFlag = MutableLiveData<Boolean>()
    val clickEvent = MutableLiveData<Boolean>()
    val savedTime = MutableLiveData<Long>()
    val resetRequested = MutableLiveData<Boolean>()
    val typedPassword = MutableLiveData<String>()
}
