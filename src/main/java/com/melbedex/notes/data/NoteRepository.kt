/*
 * Serves as the single shared gateway to the note table for the view models. Each public call
 * hands one NoteDao operation to an AsyncTask and then blocks the calling thread on get() until
 * that task finishes, so results come back synchronously. After each write, and after each search
 * together with its result list, it launches a follow-up coroutine on the IO scope that receives
 * this repository. The DAO comes from the NoteDatabase singleton, and getInstance keeps one
 * repository per process.
 */
package com.melbedex.notes.data

import android.app.Application
import android.os.AsyncTask
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.sqlite.db.SupportSQLiteQuery
import com.melbedex.notes.data.notedb.Note
import com.melbedex.notes.data.notedb.NoteDao
import com.melbedex.notes.data.notedb.NoteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.ExecutionException

/**
 * Covers every AsyncTask use in the class, including the nested tasks.
 */
@Suppress("DEPRECATION")
class NoteRepository private constructor(private val application: Application) {

    private val database: NoteDatabase = NoteDatabase.getDatabase(application)
    internal val noteDao: NoteDao
    /**
     * Dispatchers.IO scope for the follow-up coroutines; nothing in this class cancels its Job.
     */
    internal val scope: CoroutineScope = CoroutineScope(Job() + Dispatchers.IO)

    init {
        noteDao = database.noteDao()
    }

    /**
     * Lazy, so the first access starts a background load. Until that load posts, observers see no
     * value. Notes come in Utility.defaultQuery's order: pinned first, then newest first.
     */
    val notesLiveData: MutableLiveData<List<Note>> by lazy(NotesLiveDataSupplier(this))

    /**
     * Runs the insert and waits for it, and only then launches InsertNoteCoroutine, so the
     * coroutine starts after the row exists; returns the row id from NoteDao.insert.
     */
    fun insert(note: Note): Long {
        val id = InsertNoteTask(
            noteDao
        ).execute(note).get()
        scope.launch(block = InsertNoteCoroutine(this))
        return id
    }

    /**
     * get() surfaces an interrupted wait or a failure inside doInBackground as these exceptions.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun getNoteById(id: Long): LiveData<Note> {
        return GetNoteByIdTask(
            noteDao
        ).execute(id).get()
    }

    fun searchNotes(query: SupportSQLiteQuery): List<Note> {
        return SearchNotesTask(
            noteDao
        ).execute(query).get().apply {
            // this@apply is the result list and this@NoteRepository the repository, and both are
            // passed to the coroutine.
            scope.launch(block = QueryOrderByCoroutine(this@NoteRepository, this@apply))
        }
    }

    /**
     * Returns the total rows removed across all given notes, summed in DeleteNotesTask.
     */
    fun deleteNotes(vararg note: Note): Int {
        return DeleteNotesTask(
            noteDao
        ).execute(*note).get().apply {
            scope.launch(block = DeleteNoteCoroutine(this@NoteRepository))
        }
    }

    /**
     * Like searchNotes, this replaces the shared list with the matches.
     */
    fun searchNotesByText(text: String): List<Note> {
        return SearchNotesByTextTask(
            noteDao
        ).execute(text).get().apply {
            scope.launch(block = QueryOrderByTextCoroutine(this@NoteRepository, this@apply))
        }
    }

    /**
     * Same path as updateNotes with one note; the result is the affected row count.
     */
    fun updateNote(note: Note): Int {
        return UpdateNotesTask(
            noteDao
        ).execute(note).get().apply {
            scope.launch(block = UpdateNoteCoroutine(this@NoteRepository))
        }
    }

    fun updateNotes(vararg note: Note): Int {
        return UpdateNotesTask(
            noteDao
        ).execute(*note).get().apply {
            scope.launch(block = UpdateNoteCoroutine(this@NoteRepository))
        }
    }

    @Suppress("DEPRECATION")
    private class InsertNoteTask(private val mAsyncTaskDao: NoteDao) :
        AsyncTask<Note, Void, Long>(){

        /**
         * Only params[0] is inserted; insert always executes the task with exactly one note.
         */
        override fun doInBackground(vararg params: Note): Long {
            return mAsyncTaskDao.insert(params[0])
        }

        }

    @Suppress("DEPRECATION")
    private class GetNoteByIdTask(private val mAsyncTaskDao: NoteDao) :
        AsyncTask<Long, Void, LiveData<Note>>(){

        override fun doInBackground(vararg params: Long?): LiveData<Note> {
            // A null id is queried as 0L.
            return mAsyncTaskDao.getNoteById(params[0] ?: 0L)
        }

        }

    @Suppress("DEPRECATION")
    private class SearchNotesTask(private val mAsyncTaskDao: NoteDao) :
        AsyncTask<SupportSQLiteQuery, Void, List<Note>>(){

        override fun doInBackground(vararg params: SupportSQLiteQuery): List<Note> {
            return mAsyncTaskDao.queryNotes(params[0])
        }

        }

    @Suppress("DEPRECATION")
    private class SearchNotesByTextTask(private val mAsyncTaskDao: NoteDao) :
        AsyncTask<String, Void, List<Note>>(){

        override fun doInBackground(vararg params: String): List<Note> {
            // The same text is bound to both parameters of NoteDao.searchNotes.
            return mAsyncTaskDao.searchNotes(params[0], params[0])
        }

    }


    @Suppress("DEPRECATION")
    private class DeleteNotesTask(private val mAsyncTaskDao: NoteDao) :
        AsyncTask<Note, Void, Int>() {
        override fun doInBackground(vararg params: Note): Int {
            // Counts add up per note, e.g. if NoteDao.delete reports 1, 1 and 0 for three notes,
            // the result is 2.
            var count = 0
            for (note in params) {
                count += mAsyncTaskDao.delete(note)
            }
            return count
        }
    }

    @Suppress("DEPRECATION")
    private class UpdateNotesTask(private val mAsyncTaskDao: NoteDao) :
        AsyncTask<Note, Void, Int>(){

        override fun doInBackground(vararg params: Note): Int {
            // Adds each update's reported row count, so a note that updates nothing contributes 0.
            var count = 0
            for (note in params) {
                count += mAsyncTaskDao.update(note)
            }
            return count
        }

    }

   companion object {
            @Volatile
            private var instance: NoteRepository? = null

            /**
             * Double-checked locking: the volatile read skips the lock once the repository is
             * built, and the second check inside synchronized stops two racing threads from
             * creating two repositories.
             */
            fun getInstance(application: Application): NoteRepository {
                if (instance == null) {
                    synchronized(this) {
                        if (instance == null) {
                            instance = NoteRepository(application)
                        }
                    }
                }
                return instance!!
            }
        }
    }
