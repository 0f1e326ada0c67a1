/*
 * Stores and reads the Premium entitlement in the entitlements table through Room. insertPremium
 * writes one row inside a transaction with an insert-or-replace statement. getPremium returns a
 * LiveData that Room's invalidation tracker re-queries whenever the table changes, giving the
 * first entitled row or null. insert(Entitlement...) runs the body declared on EntitlementsDao
 * rather than SQL of its own.
 */
package com.melbedex.notes.billing.localdb;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

/**
 * Room DAO for the entitlements table, where Premium is the only stored entitlement.
 */
public final class EntitlementsDao_Impl implements EntitlementsDao {
  final RoomDatabase db;

  private final EntityInsertionAdapter<Premium> insertionAdapter;

  public EntitlementsDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<Premium>(__db) {
      @Override
      public String createQuery() {
        // REPLACE: a Premium with the default id 1 overwrites the stored one.
        return "INSERT OR REPLACE INTO `entitlements` (`entitled`,`id`) VALUES (?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Premium premium) {
        // The boolean is stored as 1 or 0, which is the value getPremium's entitled = 1 filter
        // matches.
        statement.bindLong(1, premium.getEntitled() ? 1 : 0);
        // nullif turns an id of 0 into NULL, so SQLite's AUTOINCREMENT assigns a new id; any other
        // id, such as 1, replaces the row that has that id.
        statement.bindLong(2, premium.getId());
      }
    };
  }

  @Override
  public void insertPremium(final Premium premium) {
    // Room rejects this call on the main thread unless main-thread queries were allowed; if insert
    // throws, the transaction is never marked successful and endTransaction rolls it back.
    db.assertNotMainThread();
    db.beginTransaction();
    try {
      insertionAdapter.insert(premium);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void insert(final Entitlement... entitlements) {
    // Runs the body declared on EntitlementsDao itself.
    EntitlementsDao.DefaultImpls.insert(this, entitlements);
  }

  @Override
  public LiveData<Premium> getPremium() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM entitlements WHERE entitled = 1", 0);
    // Re-run on each change to entitlements; null while no row is entitled.
    return db.getInvalidationTracker().createLiveData(new String[]{"entitlements"}, false, new Callable<Premium>() {
      @Override
      public Premium call() {
        final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false);
        try {
          final int _cursorIndexOfEntitled = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "entitled");
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          if (!_cursor.moveToFirst()) {
            return null;
          }
          // Only the first matching row is read, and its stored 0 or 1 is turned back into a
          // boolean.
          final Premium _result = new Premium(_cursor.getInt(_cursorIndexOfEntitled) != 0);
          _result.setId(_cursor.getInt(_cursorIndexOfId));
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement goes back to Room's pool only when the LiveData's query is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
