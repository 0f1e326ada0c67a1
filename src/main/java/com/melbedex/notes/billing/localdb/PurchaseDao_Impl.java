/*
 * Stores and reads cached billing purchases in the purchase table through Room. A single
 * CachedPurchase is written through an insert-or-replace statement inside a transaction, while the
 * methods taking a Purchase run the bodies declared on PurchaseDao. getAll reads every row back,
 * rebuilding each CachedPurchase from its serialized purchase text and its stored quantity.
 */
package com.melbedex.notes.billing.localdb;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for the purchase table. The Purchase itself is one text column, written and read by
 * PurchaseTypeConverter.
 */
public final class PurchaseDao_Impl implements PurchaseDao {
  final RoomDatabase db;

  /**
   * One converter serves both directions: binding in the insertion adapter and reading rows in
   * getAll.
   */
  private final PurchaseTypeConverter purchaseTypeConverter = new PurchaseTypeConverter();

  private final EntityInsertionAdapter<CachedPurchase> insertionAdapter;

  public PurchaseDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<CachedPurchase>(__db) {
      @Override
      public String createQuery() {
        // sku is the table's primary key, so inserting a second purchase for the same sku replaces
        // the first row instead of adding another.
        return "INSERT OR REPLACE INTO `purchase` (`quantity`,`purchase`,`sku`,`purchase_token`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, CachedPurchase cachedPurchase) {
        statement.bindLong(1, cachedPurchase.getQuantity());
        statement.bindString(2, purchaseTypeConverter.serialize(cachedPurchase.getPurchase()));
        if (cachedPurchase.getSku() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, cachedPurchase.getSku());
        }
        if (cachedPurchase.getPurchaseToken() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, cachedPurchase.getPurchaseToken());
        }
      }
    };
  }

  @Override
  public void insertPurchases(final Purchase... purchases) {
    // Runs the body declared on PurchaseDao itself.
    PurchaseDao.DefaultImpls.insertPurchases(this, purchases);
  }

  @Override
  public void insertCachedPurchase(final CachedPurchase purchase) {
    db.assertNotMainThread();
    // If the insert throws, the transaction is never marked successful and endTransaction rolls it
    // back.
    db.beginTransaction();
    try {
      insertionAdapter.insert(purchase);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  // A bare Purchase is stored as the CachedPurchase that wraps it.
  @Override
  public void insertPurchase(final Purchase purchase) {
    PurchaseDao.DefaultImpls.insertPurchase(this, purchase);
  }

  @Override
  public List<CachedPurchase> getAll() {
    // Unlike the LiveData query in getPremium, this query runs once, so its statement is released
    // in the finally block right after reading.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from purchase", 0);
    db.assertNotMainThread();
    final Cursor _cursor = androidx.room.util.DBUtil.query(db, _statement, false);
    try {
      final int _cursorIndexOfQuantity = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfPurchase = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "purchase");
      // The list is sized to the row count; an empty table gives an empty list.
      final List<CachedPurchase> _result = new ArrayList<CachedPurchase>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // sku and purchase_token are derived from the purchase by CachedPurchase itself.
        final CachedPurchase _item = new CachedPurchase(purchaseTypeConverter.deserialize(_cursor.getString(_cursorIndexOfPurchase)));
        // Quantity is not rebuilt from the purchase, so it is copied from its own column.
        _item.setQuantity(_cursor.getInt(_cursorIndexOfQuantity));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
