/*
 * Holds Room's reusable compiled statement that sets the name of the notes row with a given _id;
 * title binds as parameter 1 and id as parameter 2.
 */
package com.melbedex.notes.data.notedb;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class UpdateTitleStatement extends SharedSQLiteStatement
{
    final NoteDao_Impl daoImpl;

    UpdateTitleStatement(NoteDao_Impl dao_impl, RoomDatabase db)
    {
        super(db);
        daoImpl = dao_impl;
    }

    @Override
    public String createQuery()
    {
        return "UPDATE notes SET name = :title WHERE _id = :id";
    }
}
