/*
 * Binds every field of a Note, in column order, to Room's reusable insert statement for the notes
 * table.
 */
package com.melbedex.notes.data.notedb;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

class NoteInsertAdapter extends EntityInsertionAdapter<Note> {
    final NoteDao_Impl daoImpl;
    NoteInsertAdapter(NoteDao_Impl dao_impl, RoomDatabase db)
    {
        super(db);
        daoImpl =  dao_impl;
    }
    @Override
    public void bind(SupportSQLiteStatement statement, Note note)
    {
        // An id of 0 is bound as is, and nullif in the SQL turns it into NULL so SQLite assigns a
        // new row id; any other id is inserted explicitly.
        statement.bindLong(1, note.getId());
        // Nullable strings and blobs bind SQL NULL when absent; a null title still reaches the NOT
        // NULL name column and makes the insert fail.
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
    }
    @Override
    public String createQuery()
    {
        // OR ABORT makes a duplicate _id or a NOT NULL violation throw and undo this statement
        // instead of replacing an existing row.
        return "INSERT OR ABORT INTO `notes` (`_id`,`name`,`text`,`date`,`color`,`password`,`alarm_date`,`audio`,`drawing`,`pin`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
    }
}
