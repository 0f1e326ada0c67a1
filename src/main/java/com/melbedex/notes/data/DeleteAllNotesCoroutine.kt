/*
 * Runs in the caller's coroutine. It replaces the value of the repository's shared notes LiveData
 * with a fresh default-query result.
 */
package com.melbedex.notes.data

import com.melbedex.notes.util.Utility
import kotlinx.coroutines.CoroutineScope

// Reloads the notes list with the default query.
internal class DeleteAllNotesCoroutine(
    private val repository: NoteRepository
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // postValue can be called from a background thread.
        repository.notesLiveData.postValue(repository.searchNotes(Utility.defaultQuery.create()))
    }
}
