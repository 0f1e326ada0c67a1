/*
 * Publishes a list that the caller has already ordered to the repository's shared notes LiveData,
 * without querying anything.
 */
package com.melbedex.notes.data

import com.melbedex.notes.data.notedb.Note
import kotlinx.coroutines.CoroutineScope

internal class QueryOrderByTextCoroutine(
    private val repository: NoteRepository,
    private val notes: List<Note>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        repository.notesLiveData.postValue(notes)
    }
}
