/*
 * Each call builds a new notes LiveData and fills it asynchronously with the default-query result,
 * using a coroutine in the repository's scope.
 */
package com.melbedex.notes.data

import androidx.lifecycle.MutableLiveData
import com.melbedex.notes.data.notedb.Note
import com.melbedex.notes.util.Utility
import kotlinx.coroutines.launch

internal class NotesLiveDataSupplier(
    private val repository: NoteRepository
) : () -> MutableLiveData<List<Note>> {

    override fun invoke(): MutableLiveData<List<Note>> {
        val notesLiveData = MutableLiveData<List<Note>>()
        repository.scope.launch {
            val dao = repository.noteDao
            val query = Utility.defaultQuery.create()
            notesLiveData.postValue(dao.queryNotes(query))
        }
        // It is returned before the query runs, so it holds no value until the coroutine posts.
        return notesLiveData
    }
}
