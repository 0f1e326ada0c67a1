/*
 * Binds a Note to Room's reusable update statement for the notes table: parameters 1 to 10 set
 * every column, and parameter 11 selects the row to change by _id.
 */
package com.melbedex.notes.data.notedb;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

class NoteUpdateAdapter extends EntityDeletionOrUpdateAdapter<Note> {
    final NoteDao_Impl daoImpl;
    NoteUpdateAdapter(NoteDao_Impl dao_impl, RoomDatabase db)
    {
        super(db);
        daoImpl = dao_impl;
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Note note)
    {
        // _id is both written as parameter 1 and matched as parameter 11 with the same value, so
        // the row keeps its id.
        statement.bindLong(1, note.getId());
        if (note.getTitle() == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, note.getTitle());
        }
        if (note.getText() == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, note.getText());
        }
        statement.bindLong(4, note.getNoteDate());
        statement.bindLong(5, note.getNoteColor());
        // Absent nullable fields bind SQL NULL, which clears the stored value rather than leaving
        // it unchanged.
        if (note.getPassword() == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, note.getPassword());
        }
        statement.bindLong(7, note.getAlarmDate());
        if (note.getAudio() == null) {
            statement.bindNull(8);
        } else {
            statement.bindBlob(8, note.getAudio());
        }
        if (note.getImages() == null) {
            statement.bindNull(9);
        } else {
            statement.bindBlob(9, note.getImages());
        }
        statement.bindLong(10, note.getPinStatus());
        statement.bindLong(11, note.getId());
    }

    @Override
    public String createQuery()
    {
        // OR REPLACE resolves a uniqueness conflict by deleting the other row and keeping this
        // update.
        return "UPDATE OR REPLACE `notes` SET `_id` = ?,`name` = ?,`text` = ?,`date` = ?,`color` = ?,`password` = ?,`alarm_date` = ?,`audio` = ?,`drawing` = ?,`pin` = ? WHERE `_id` = ?";
    }
}
