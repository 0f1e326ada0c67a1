/*
 * Holds the editable parts of one note as separate LiveData fields for an editing screen. loadNote
 * copies a Note into all of them at once and sets a flag that isLoaded reports, so callers can
 * tell a fresh model from one that is already filled. The main-thread coroutine scope is cancelled
 * in onCleared.
 */
package com.melbedex.notes.data

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.melbedex.notes.data.notedb.Note
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

class ChangeNoteViewModel(application: Application) : AndroidViewModel(application) {

    val uriData: MutableLiveData<Uri>
    val repository: NoteRepository

    val titleData: MutableLiveData<String>
    val contentData: MutableLiveData<String>
    val passwordData: MutableLiveData<String>
    val colorData: MutableLiveData<Int>
    val sizeData : MutableLiveData<Int>
    val timestampData: MutableLiveData<Long>
    val modifiedData: MutableLiveData<Long>
    val audioData: MutableLiveData<ByteArray>
    val drawingData: MutableLiveData<ByteArray>
    var pinnedData: MutableLiveData<Boolean>
    var lockedData: MutableLiveData<Boolean>

    /**
     * Job plus Dispatchers.Main; its coroutines end when onCleared cancels the context.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Main)

    init {
        repository = NoteRepository.getInstance(application)
        uriData = MutableLiveData()
        titleData = MutableLiveData()
        contentData = MutableLiveData()
        passwordData = MutableLiveData()
        colorData = MutableLiveData()
        sizeData = MutableLiveData()
        timestampData = MutableLiveData()
        modifiedData = MutableLiveData()
        audioData = MutableLiveData()
        drawingData = MutableLiveData()
        pinnedData = MutableLiveData()
        lockedData = MutableLiveData()
    }
    /**
     * Set only by loadNote and never reset to false.
     */
    private var loaded = false

    /**
     * Assigns through value, so it must run on the main thread.
     */
    fun loadNote(note: Note) {
        titleData.value = note.title
        contentData.value = note.text
        passwordData.value = note.password
        // Only pinStatus 1 maps to pinned; 0 or any other value gives false.
        pinnedData.value = note.pinStatus == 1
        colorData.value = note.noteColor
        // Character count of the text, e.g. "hello" gives 5; a null text gives 0.
        sizeData.value = note.text?.length ?: 0
        timestampData.value = note.alarmDate
        modifiedData.value = note.noteDate
        audioData.value = note.audio
        drawingData.value = note.images
        // Locked exactly when a password is present and non-empty; null gives false.
        lockedData.value = !note.password.isNullOrEmpty()
        loaded = true
    }

    fun isLoaded(): Boolean {
        return loaded
    }

    override fun onCleared() {
        super.onCleared()
        scope.coroutineContext.cancel()
    }

}
