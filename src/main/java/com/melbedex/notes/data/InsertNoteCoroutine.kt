/*
 * Runs in the caller's coroutine. After an insert, it refreshes the repository's shared notes
 * LiveData with the default-query search.
 */
package com.melbedex.notes.data

import com.melbedex.notes.util.Utility
import kotlinx.coroutines.CoroutineScope

// Reloads the notes list with the default query.
internal class InsertNoteCoroutine(
    private val repository: NoteRepository
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // postValue lets this run off the main thread.
        repository.notesLiveData.postValue(repository.searchNotes(Utility.defaultQuery.create()))
    }
}
