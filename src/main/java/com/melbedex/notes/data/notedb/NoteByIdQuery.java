/*
 * Runs a prepared single-note query and maps its first row into a Note, serving as the Callable
 * behind the LiveData built in NoteDao_Impl.getNoteById. Each call opens a fresh cursor on the
 * DAO's database, reads all ten columns by name, and closes the cursor before returning. The bound
 * query object is kept across calls so it can be rerun whenever the notes table changes. It is
 * handed back to Room's pool in finalize.
 */
package com.melbedex.notes.data.notedb;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;

import java.util.concurrent.Callable;

class NoteByIdQuery implements Callable<Note>
{
    final NoteDao_Impl daoImpl;
    final RoomSQLiteQuery statement;

    NoteByIdQuery(NoteDao_Impl dao_impl, RoomSQLiteQuery query)
    {
        daoImpl = dao_impl;
        statement = query;
    }

    @Override
    protected void finalize() {
        statement.release();
    }

    @Override
    public Note call()
    {
        Cursor cursor = androidx.room.util.DBUtil.query(daoImpl.db, statement, false);
        Note note;
        try {
            // Column positions are looked up by name, so a result missing any of these columns
            // throws here instead of reading the wrong field.
            int id = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            int title = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "name");
            int text = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "text");
            int date = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "date");
            int color = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "color");
            int password = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "password");
            int alarmDate = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "alarm_date");
            int audio = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "audio");
            int images = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "drawing");
            int pinStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "pin");
            // Only the first row is read; when no row has the requested id, the result is null
            // rather than an exception.
            if (cursor.moveToFirst()) {
                int identifier = cursor.getInt(id);
                String noteTitle = cursor.getString(title);
                String noteText = cursor.getString(text);
                long noteDate = cursor.getLong(date);
                int noteColor = cursor.getInt(color);
                String notePassword = cursor.getString(password);
                long alarmDateTime = cursor.getLong(alarmDate);
                byte[] audioRecording = cursor.getBlob(audio);
                byte[] noteDrawing = cursor.getBlob(images);
                int checkPinned = cursor.getInt(pinStatus);
                note = new Note(identifier, noteTitle, noteText, noteDate, noteColor, notePassword,
                        alarmDateTime, audioRecording, noteDrawing, checkPinned);
            } else {
                note = null;
            }
        } finally {
            cursor.close();
        }
        return note;
    }
}
