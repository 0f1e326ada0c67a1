/*
 * Posts a note list that the caller already fetched to the repository's shared notes LiveData.
 * This class runs no query itself.
 */
package com.melbedex.notes.data

import com.melbedex.notes.data.notedb.Note
import kotlinx.coroutines.CoroutineScope

internal class QueryOrderByCoroutine(
    private val repository: NoteRepository,
    private val notes: List<Note>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        repository.notesLiveData.postValue(notes)
    }
}
