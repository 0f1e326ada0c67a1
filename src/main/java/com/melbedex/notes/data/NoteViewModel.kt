/*
 * Gives list screens the repository's shared notesLiveData plus a holder for the selected id.
 * Every instance reads the same list because the repository is a singleton, and reading it in init
 * triggers its lazy load.
 */
package com.melbedex.notes.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melbedex.notes.data.notedb.Note

class NoteViewModel(application: Application): AndroidViewModel(application) {
    val selectedIdData: MutableLiveData<Long>
    val notesData: LiveData<List<Note>>
    val repository: NoteRepository
    init {
        repository = NoteRepository.getInstance(application)
        selectedIdData = MutableLiveData()
        notesData = repository.notesLiveData
    }
}
