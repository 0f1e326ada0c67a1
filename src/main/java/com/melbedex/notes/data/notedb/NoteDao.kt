/*
 * Declares Room's data access for the notes table. Room generates the implementation.
 */
package com.melbedex.notes.data.notedb

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Update
import androidx.sqlite.db.SupportSQLiteQuery

@Dao
interface NoteDao {
    @Insert
    fun insert(note: Note): Long

    @Delete
    fun delete(note: Note): Int

    @Update
    fun update(note: Note): Int

    @Query("SELECT * FROM notes WHERE _id = :id")
    fun getNoteById(id: Long): LiveData<Note>

    /**
     * Callers must supply their own LIKE wildcards. A row with null text can still match on name.
     */
    @Query("SELECT * FROM notes WHERE name LIKE :title OR text LIKE :text")
    fun searchNotes(title: String, text: String): List<Note>

    /**
     * The raw query must return columns that map onto Note.
     */
    @RawQuery(observedEntities = [Note::class])
    fun queryNotes(query: SupportSQLiteQuery): List<Note>
}
