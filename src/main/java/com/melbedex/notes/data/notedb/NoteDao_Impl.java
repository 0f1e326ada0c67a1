/*
 * Implements the note DAO on a Room database: writes go through per-entity adapters, and reads run
 * SQL and map cursor rows into Note objects. Each write asserts it is off the main thread and
 * wraps the adapter call in a transaction. It marks the transaction successful before
 * endTransaction so the change commits; an exception skips that mark and the change is rolled
 * back. getNoteById returns LiveData that watches the notes table, while searchNotes and
 * queryNotes run synchronously and return lists.
 */
package com.melbedex.notes.data.notedb;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.ArrayList;
import java.util.List;

public final class NoteDao_Impl implements NoteDao {
  /**
   * Package-visible so NoteByIdQuery can open cursors on the same database.
   */
  final RoomDatabase db;

  /**
   * Each adapter and statement is created once in the constructor and reused for every call.
   */
  private final EntityInsertionAdapter<Note> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<Note> deletionAdapter;

  private final EntityDeletionOrUpdateAdapter<Note> updateAdapter;

  private final SharedSQLiteStatement updateTitleStatement;

  private final SharedSQLiteStatement deleteByIdStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  public NoteDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new NoteInsertAdapter(this, __db);
    this.deletionAdapter = new NoteDeleteAdapter(this, __db);
    this.updateAdapter = new NoteUpdateAdapter(this, __db);
    this.updateTitleStatement = new UpdateTitleStatement(this, __db);
    this.deleteByIdStatement = new DeleteByIdStatement(this, __db);
    this.deleteAllStatement = new DeleteAllStatement(this, __db);
  }

  /**
   * Returns the number of rows the update adapter changed, matched by the note's _id; 0 means no
   * stored row had that id.
   */
  @Override
  public int update(final Note note) {
    int _total = 0;
    db.assertNotMainThread();
    db.beginTransaction();
    try {
      _total +=updateAdapter.handle(note);
      db.setTransactionSuccessful();
      return _total;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Returns how many rows were removed by _id, so 0 when the note was never stored.
   */
  @Override
  public int delete(final Note note) {
    int _total = 0;
    db.assertNotMainThread();
    db.beginTransaction();
    try {
      _total +=deletionAdapter.handle(note);
      db.setTransactionSuccessful();
      return _total;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Returns the new row id; because the insert SQL turns an id of 0 into NULL, a Note with id 0 is
   * given a fresh id by SQLite.
   */
  @Override
  public long insert(final Note note) {
    db.assertNotMainThread();
    db.beginTransaction();
    try {
      long _result = insertionAdapter.insertAndReturnId(note);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * The query is acquired from Room's pool and bound here, then owned by NoteByIdQuery, which
   * reruns it whenever the invalidation tracker reports a change to notes; false means it is not
   * run inside a transaction.
   */
  @Override
  public LiveData<Note> getNoteById(final long id) {
    final String _sql = "SELECT * FROM notes WHERE _id = :id LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return db.getInvalidationTracker().createLiveData(new String[]{"notes"},false,new NoteByIdQuery(this, _statement));
  }

  /**
   * Callers pass LIKE patterns, so any % wildcards must already be in title and text. A row
   * matches if either column matches, and results come with higher pin values first, then later
   * dates first.
   */
  @Override
  public List<Note> searchNotes(final String title, final String text) {
    final String _sql = "SELECT * FROM notes WHERE name LIKE :title OR text LIKE :text ORDER BY pin DESC, date DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null pattern binds SQL NULL, and LIKE against NULL never matches, so that half of the OR
    // selects nothing.
    if (title == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, title);
    }
    _argIndex = 2;
    if (text == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, text);
    }
    db.assertNotMainThread();
    final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false);
    try {
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfText = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfNoteDate = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfNoteColor = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfPassword = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfAlarmDate = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_date");
      final int _cursorIndexOfAudio = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "audio");
      final int _cursorIndexOfImages = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "drawing");
      final int _cursorIndexOfPinStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "pin");
      // Sizing the list to the cursor's row count avoids regrowth while rows are copied.
      final List<Note> _result = new ArrayList<Note>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Note _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpText;
        _tmpText = _cursor.getString(_cursorIndexOfText);
        final long _tmpNoteDate;
        _tmpNoteDate = _cursor.getLong(_cursorIndexOfNoteDate);
        final int _tmpNoteColor;
        _tmpNoteColor = _cursor.getInt(_cursorIndexOfNoteColor);
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        final long _tmpAlarmDate;
        _tmpAlarmDate = _cursor.getLong(_cursorIndexOfAlarmDate);
        final byte[] _tmpAudio;
        _tmpAudio = _cursor.getBlob(_cursorIndexOfAudio);
        final byte[] _tmpImages;
        _tmpImages = _cursor.getBlob(_cursorIndexOfImages);
        final int _tmpPinStatus;
        _tmpPinStatus = _cursor.getInt(_cursorIndexOfPinStatus);
        _item = new Note(_tmpId,_tmpTitle,_tmpText,_tmpNoteDate,_tmpNoteColor,_tmpPassword,_tmpAlarmDate,_tmpAudio,_tmpImages,_tmpPinStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement goes back to Room's pool only after the cursor is closed, and must not be
      // used after this method returns.
      _statement.release();
    }
  }

  /**
   * Runs a caller-built query and maps each row with cursorToNote, which tolerates missing
   * columns, so a partial projection still yields Notes with defaults for the other fields.
   */
  @Override
  public List<Note> queryNotes(SupportSQLiteQuery query) {
    db.assertNotMainThread();
    final Cursor cursor = androidx.room.util.DBUtil.query(db, query, false);
    try {
      final List<Note> notes = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
        Note note = cursorToNote(cursor);
        notes.add(note);
      }
      return notes;
    } finally {
      cursor.close();
    }
  }

  /**
   * Unlike the fixed queries, looks columns up with getColumnIndex, which gives -1 when a column
   * is absent; absent numeric fields become 0 and absent text or blob fields become null. For
   * example, selecting only _id and name yields a Note with text null, date 0 and pin 0.
   */
  private Note cursorToNote(Cursor cursor) {
      final int _tmpId;
      final int _tmpIdIndex = cursor.getColumnIndex("_id");
      final String _tmpName;
      final int _tmpNameIndex = cursor.getColumnIndex("name");
      final String _tmpText;
      final int _tmpTextIndex = cursor.getColumnIndex("text");
      final long _tmpDate;
      final int _tmpDateIndex = cursor.getColumnIndex("date");
      final int _tmpColor;
      final int _tmpColorIndex = cursor.getColumnIndex("color");
      final String _tmpPassword;
      final int _tmpPasswordIndex = cursor.getColumnIndex("password");
      final long _tmpAlarmDate;
      final int _tmpAlarmDateIndex = cursor.getColumnIndex("alarm_date");
      final byte[] _tmpAudio;
      final int _tmpAudioIndex = cursor.getColumnIndex("audio");
      final byte[] _tmpImage;
      final int _tmpImageIndex = cursor.getColumnIndex("drawing");
      final int _tmpPin;
      final int _tmpPinIndex = cursor.getColumnIndex("pin");

      _tmpId = _tmpIdIndex == -1 ? 0 : cursor.getInt(_tmpIdIndex);
      _tmpName = _tmpNameIndex == -1 ? null : cursor.getString(_tmpNameIndex);
      _tmpText = _tmpTextIndex == -1 ? null : cursor.getString(_tmpTextIndex);
      _tmpDate = _tmpDateIndex == -1 ? 0 : cursor.getLong(_tmpDateIndex);
      _tmpColor = _tmpColorIndex == -1 ? 0 : cursor.getInt(_tmpColorIndex);
      _tmpPassword = _tmpPasswordIndex == -1 ? null : cursor.getString(_tmpPasswordIndex);
      _tmpAlarmDate = _tmpAlarmDateIndex == -1 ? 0 : cursor.getLong(_tmpAlarmDateIndex);
      _tmpAudio = _tmpAudioIndex == -1 ? null : cursor.getBlob(_tmpAudioIndex);
      _tmpImage = _tmpImageIndex == -1 ? null : cursor.getBlob(_tmpImageIndex);
      _tmpPin = _tmpPinIndex == -1 ? 0 : cursor.getInt(_tmpPinIndex);

      return new Note(_tmpId, _tmpName, _tmpText, _tmpDate, _tmpColor, _tmpPassword,
              _tmpAlarmDate, _tmpAudio, _tmpImage, _tmpPin);
  }

}
