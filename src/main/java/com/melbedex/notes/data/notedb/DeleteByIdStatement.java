/*
 * Holds Room's reusable compiled statement that deletes the single notes row whose _id equals the
 * value bound to its only parameter.
 */
package com.melbedex.notes.data.notedb;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class DeleteByIdStatement extends SharedSQLiteStatement
{
    final NoteDao_Impl daoImpl;
    DeleteByIdStatement(NoteDao_Impl dao_impl, RoomDatabase db)
    {
        super(db);
        daoImpl = dao_impl;
    }

    @Override
    public String createQuery()
    {
        return "DELETE FROM notes WHERE _id = :id";
    }
}
