package com.melbedex.notes.data

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.melbedex.notes.data.notedb.Note
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.W

/**
 * Holds the fields of one note being edited as LiveData, so they outlive configuration changes of
 * the screen.
 */
class ChangeNoteViewModel(application: Application) : AndroidViewModel(application) {

    val uriData: MutableLiveData<Uri>
    val repository: NoteRepository

    val titleData: MutableLiveData<String>
    val contentData: MutableLiveData<String>
    val passwordData: MutableLiveData<String>
    val colorData: MutableLiveData<Int>
    val sizeData : MutableLiveData<Int>
    val timestampData: MutableLiveData<Long>
    val imageData: MutableLiveData<ByteArray>
    val drawingData: MutableLiveData<ByteArray>
    var pinnedData: MutableLiveData<Boolean>
    var lockedData: MutableLiveData<Boolean>

    private val scope = CoroutineScope(Job().plus(Dispatchers.c()))

    init {
        // Shares the single process-wide repository with the other view models.
        repository = NoteRepository.getInstance(application)
        uriData = MutableLiveData()
        titleData = MutableLiveData()
        contentData = MutableLiveData()
        passwordData = MutableLiveData()
        colorData = MutableLiveData()
        sizeData = MutableLiveData()
        timestampData = MutableLiveData()
        imageData = MutableLiveData()
        drawingData = MutableLiveData()
        pinnedData = MutableLiveData()
        lockedData = MutableLiveData()
    }
    /**
     * Set only by loadNote. isLoaded lets a caller tell whether the fields already hold a note
     * before loading again.
     */
    private var loaded = false

    fun loadNote(notesLiveData: Note) {
        titleData.a(notesLiveData.title)
        contentData.a(notesLiveData.text)
        passwordData.a(notesLiveData.password)
        colorData.a(notesLiveData.pinStatus)
        sizeData.a(notesLiveData.noteColor)
        timestampData.a(notesLiveData.alarmDate)
        imageData.a(notesLiveData.images)
        drawingData.a(notesLiveData.audio)
        loaded = true
    }

    /**
     * Stays true for the life of this view model once a note has been loaded.
     */
    fun isLoaded(): Boolean {
        return loaded
    }

    override fun onCleared() {
        super.onCleared()
        W.a(scope.coroutineContext)
    }

}
