/*
 * Binds a Note's id into a reusable delete statement so the DAO can remove the matching notes row;
 * every other field of the Note is ignored.
 */
package com.melbedex.notes.data.notedb;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

class NoteDeleteAdapter extends EntityDeletionOrUpdateAdapter<Note> {
    final NoteDao_Impl daoImpl;
    NoteDeleteAdapter(NoteDao_Impl dao_impl, RoomDatabase db)
    {
        super(db);
        daoImpl = dao_impl;
    }
    @Override
    public void bind(SupportSQLiteStatement statement, Note note)
    {
        statement.bindLong(1, note.getId());
    }
    @Override
    public String createQuery()
    {
        return "DELETE FROM `notes` WHERE `_id` = ?";
    }
}
