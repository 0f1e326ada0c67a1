/*
 * Runs in the caller's coroutine. After an update, it reposts the default-query search to the
 * repository's shared notes LiveData.
 */
package com.melbedex.notes.data

import com.melbedex.notes.util.Utility
import kotlinx.coroutines.CoroutineScope

// Reloads the notes list with the default query.
internal class UpdateNoteCoroutine(
    private val repository: NoteRepository
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // postValue lets this run off the main thread.
        repository.notesLiveData.postValue(repository.searchNotes(Utility.defaultQuery.create()))
    }
}
