/*
 * Builds Room's database object for the single notes table. It supplies the SQLite open helper,
 * the invalidation tracker that LiveData queries listen on, and a lazily created DAO. When the
 * file is opened, the nested DatabaseOpenCallback creates the table on a fresh file and compares
 * the live notes schema with the expected one column by column. It also hooks the opened database
 * into the tracker and forwards create and open events to any callbacks registered on the
 * database.
 */
package com.melbedex.notes.data.notedb;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class NoteDatabase_Impl extends NoteDatabase {
  private volatile NoteDao _noteDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 2 goes to the delegate; the first hash string is the same one written into
    // room_master_table by createAllTables.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new DatabaseOpenCallback(this, 2), "8c4ab3caf9c3220b73402e9f265cc179", "7de6f8eab1f2e71d7dda6ae9d836690b");
    final SupportSQLiteOpenHelper.Configuration.Builder _builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _builder.name(configuration.name);
    _builder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _config = _builder.build();
    // The helper factory comes from the configuration, so the concrete SQLite implementation is
    // chosen by whoever built the database.
    return configuration.sqliteOpenHelperFactory.create(_config);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so both maps are empty and only notes is tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "notes");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `notes`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  /**
   * Double-checked locking: the volatile field lets later calls skip the lock, and the check
   * inside synchronized ensures only one NoteDao_Impl is created when two threads race.
   */
  @Override
  public NoteDao noteDao() {
    if (_noteDao != null) {
      return _noteDao;
    } else {
      synchronized(this) {
        if(_noteDao == null) {
          _noteDao = new NoteDao_Impl(this);
        }
        return _noteDao;
      }
    }
  }

  // Creates, opens and validates the notes schema; nested so it can reach the database's protected members.
  static class DatabaseOpenCallback extends RoomOpenHelper.Delegate {
    final NoteDatabase_Impl database;
    DatabaseOpenCallback(NoteDatabase_Impl impl, int version)
    {
        super(version);
        database = impl;
    }

    @Override
    public void createAllTables(SupportSQLiteDatabase _db) {
        // Must match onValidateSchema column for column: _id is the AUTOINCREMENT primary key, and
        // name, date, color, alarm_date and pin are NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `notes` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `text` TEXT, `date` INTEGER NOT NULL, `color` INTEGER NOT NULL, `password` TEXT, `alarm_date` INTEGER NOT NULL, `audio` BLOB, `drawing` BLOB, `pin` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8c4ab3caf9c3220b73402e9f265cc179')");
    }

    @Override
    public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `notes`");
    }

    @Override
    protected void onCreate(SupportSQLiteDatabase _db) {
        if (database.mCallbacks != null) {
            int _size = database.mCallbacks.size();
            for (int i = 0; i < _size; ++i) {
                database.mCallbacks.get(i).onCreate(_db);
            }
        }
    }

    @Override
    public void onOpen(SupportSQLiteDatabase _db) {
        // The database reference and the tracker are set up first, so they are ready by the time
        // user callbacks run.
        database.mDatabase = _db;
        database.internalInitInvalidationTracker(_db);
        if (database.mCallbacks != null) {
            int _size = database.mCallbacks.size();

            for (int i = 0; i < _size; ++i) {
                database.mCallbacks.get(i).onOpen(_db);
            }
        }
    }

    @Override
    public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears FTS sync triggers before a migration runs.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
    }

    @Override
    public void onPostMigrate(SupportSQLiteDatabase _db) {
    }

    @Override
    protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, androidx.room.util.TableInfo.Column> columns = new HashMap<>(10);

        // Each column gives name, SQL type, not-null flag, primary-key position (1 only for _id)
        // and no default value.
        columns.put("_id", new androidx.room.util.TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
        columns.put("name", new androidx.room.util.TableInfo.Column("name", "TEXT", true, 0, null, 1));
        columns.put("text", new androidx.room.util.TableInfo.Column("text", "TEXT", false, 0, null, 1));
        columns.put("date", new androidx.room.util.TableInfo.Column("date", "INTEGER", true, 0, null, 1));
        columns.put("color", new androidx.room.util.TableInfo.Column("color", "INTEGER", true, 0, null, 1));
        columns.put("password", new androidx.room.util.TableInfo.Column("password", "TEXT", false, 0, null, 1));
        columns.put("alarm_date", new androidx.room.util.TableInfo.Column("alarm_date", "INTEGER", true, 0, null, 1));
        columns.put("audio", new androidx.room.util.TableInfo.Column("audio", "BLOB", false, 0, null, 1));
        columns.put("drawing", new androidx.room.util.TableInfo.Column("drawing", "BLOB", false, 0, null, 1));
        columns.put("pin", new androidx.room.util.TableInfo.Column("pin", "INTEGER", true, 0, null, 1));

        final HashSet<androidx.room.util.TableInfo.ForeignKey> foreignKeys = new HashSet<>(0);
        final HashSet<androidx.room.util.TableInfo.Index> indices = new HashSet<>(0);
        final androidx.room.util.TableInfo expectedInfo =  new androidx.room.util.TableInfo("notes", columns, foreignKeys, indices);
        final androidx.room.util.TableInfo foundInfo = androidx.room.util.TableInfo.read(_db, "notes");

        // Any difference, such as a missing column or a changed NOT NULL flag, fails validation
        // with a message listing both the expected and the found table info.
        if (!expectedInfo.equals(foundInfo)) {
            return new RoomOpenHelper.ValidationResult(false, "notes(com.melbedex.notes.data.notedb.Note).\n"
                    + " Expected:\n" + expectedInfo + "\n"
                    + " Found:\n" + foundInfo);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
    }
  }
}
