/*
 * Implements AugmentedSkuDetailsDao over Room's sku_details table. Writes go through prepared
 * statements made once in the constructor and run in a transaction off the main thread. getAll
 * returns LiveData, while getBySku blocks the caller. The two upsert methods carry no SQL of their
 * own and defer to the interface's default bodies. readRow turns a cursor row into an
 * AugmentedSkuDetails for both reads.
 */
package com.melbedex.notes.billing.localdb;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO for the sku_details table.
 */
public final class AugmentedSkuDetailsDao_Impl implements AugmentedSkuDetailsDao {
  final RoomDatabase db;

  private final EntityInsertionAdapter<AugmentedSkuDetails> insertionAdapter;

  /**
   * One compiled UPDATE shared across calls; each call acquires it and must release it.
   */
  private final SharedSQLiteStatement updateCanPurchaseStatement;

  public AugmentedSkuDetailsDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<AugmentedSkuDetails>(__db) {
      @Override
      public String createQuery() {
        // On a conflict with an existing row, the old row is replaced. The column order fixes the
        // bind indexes 1 to 7 used in bind.
        return "INSERT OR REPLACE INTO `sku_details` (`can_purchase`,`sku`,`type`,`price`,`title`,`description`,`originalJson`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AugmentedSkuDetails details) {
        // The boolean is stored as 1 or 0, and readRow reads any non-zero value as true.
        statement.bindLong(1, details.getCanPurchase() ? 1 : 0);
        statement.bindString(2, details.getSku());
        bindNullable(statement, 3, details.getType());
        bindNullable(statement, 4, details.getPrice());
        bindNullable(statement, 5, details.getTitle());
        bindNullable(statement, 6, details.getDescription());
        bindNullable(statement, 7, details.getOriginalJson());
      }
    };
    this.updateCanPurchaseStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE sku_details SET can_purchase = ? WHERE sku = ?";
      }
    };
  }

  /**
   * SQL NULL is bound explicitly for null strings, so these columns read back as null.
   */
  private static void bindNullable(SupportSQLiteStatement statement, int index, String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  @Override
  public LiveData<List<AugmentedSkuDetails>> getAll() {
    // The false passed with the table name below means the query runs outside a transaction.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from sku_details", 0);
    // Re-run on each change to sku_details.
    return db.getInvalidationTracker().createLiveData(new String[]{"sku_details"}, false, new Callable<List<AugmentedSkuDetails>>() {
      @Override
      public List<AugmentedSkuDetails> call() {
        final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false);
        try {
          // Sized to the row count; an empty table yields an empty list, never null.
          final List<AugmentedSkuDetails> _result = new ArrayList<AugmentedSkuDetails>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(readRow(_cursor));
          }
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

  @Override
  public void insert(final AugmentedSkuDetails details) {
    // assertNotMainThread rejects main-thread calls unless the database allows them, and the
    // transaction makes the write all or nothing.
    db.assertNotMainThread();
    db.beginTransaction();
    try {
      insertionAdapter.insert(details);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public AugmentedSkuDetails getBySku(final String sku) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from sku_details where sku = ?", 1);
    _statement.bindString(1, sku);
    db.assertNotMainThread();
    final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false);
    try {
      // The first matching row, or null when no row has this sku.
      return _cursor.moveToFirst() ? readRow(_cursor) : null;
    } finally {
      _cursor.close();
      // Released even when the read throws, so the pooled query is returned.
      _statement.release();
    }
  }

  @Override
  public void updateCanPurchase(final String sku, final boolean canPurchase) {
    db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = updateCanPurchaseStatement.acquire();
    _stmt.bindLong(1, canPurchase ? 1 : 0);
    // A null sku binds NULL, and sku = NULL matches no row in SQL, so nothing changes.
    if (sku == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, sku);
    }
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      // Handed back only after the transaction ends, for the next call to reuse.
      updateCanPurchaseStatement.release(_stmt);
    }
  }

  @Override
  public SkuDetails upsertSkuDetails(final SkuDetails skuDetails) {
    // The body is the interface's default method, which Kotlin keeps in DefaultImpls and calls
    // with this DAO as receiver.
    return AugmentedSkuDetailsDao.DefaultImpls.upsertSkuDetails(this, skuDetails);
  }

  @Override
  public void upsertCanPurchase(final String sku, final boolean canPurchase) {
    AugmentedSkuDetailsDao.DefaultImpls.upsertCanPurchase(this, sku, canPurchase);
  }

  /**
   * Columns are found by name, so the order of SELECT * does not matter; a missing column throws.
   */
  private static AugmentedSkuDetails readRow(Cursor cursor) {
    final int _cursorIndexOfCanPurchase = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "can_purchase");
    final int _cursorIndexOfSku = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "sku");
    final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "type");
    final int _cursorIndexOfPrice = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "price");
    final int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "title");
    final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "description");
    final int _cursorIndexOfOriginalJson = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "originalJson");
    return new AugmentedSkuDetails(cursor.getInt(_cursorIndexOfCanPurchase) != 0, cursor.getString(_cursorIndexOfSku),
            cursor.getString(_cursorIndexOfType), cursor.getString(_cursorIndexOfPrice), cursor.getString(_cursorIndexOfTitle),
            cursor.getString(_cursorIndexOfDescription), cursor.getString(_cursorIndexOfOriginalJson));
  }
}
