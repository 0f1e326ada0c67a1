/*
 * Holds Room's reusable compiled statement that deletes every row of the notes table; the DAO
 * creates one instance and reuses it.
 */
package com.melbedex.notes.data.notedb;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class DeleteAllStatement extends SharedSQLiteStatement
{
    final NoteDao_Impl daoImpl;
    DeleteAllStatement(NoteDao_Impl dao_impl, RoomDatabase db)
    {
        super(db);
        daoImpl = dao_impl;
    }

    @Override
    public String createQuery()
    {
        return "DELETE FROM notes";
    }
}
