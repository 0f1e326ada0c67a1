/*
 * Defines the Room database with the entitlements, purchase and sku_details tables and hands out
 * one DAO instance of each kind per database. createOpenHelper wires DatabaseOpenCallback into the
 * SQLite open helper, so opening the file creates the tables, checks their layout in
 * onValidateSchema and records the open connection in mDatabase. createInvalidationTracker names
 * the three tables whose changes LiveData queries such as getPremium follow. clearAllTables
 * empties all three tables in a single transaction.
 */
package com.melbedex.notes.billing.localdb;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room database holding the entitlements, purchase and sku_details tables.
 */
public final class LocalBillingDb_Impl extends LocalBillingDb {
  /**
   * Passed to RoomOpenHelper in createOpenHelper as both the current and the legacy identity hash.
   */
  private static final String IDENTITY_HASH = "4887321a7039b7ea22c7852f7cf7c573";

  /**
   * Each DAO field is volatile so that the unlocked null check in its getter sees a fully built
   * instance published by another thread.
   */
  private volatile EntitlementsDao _entitlementsDao;

  private volatile PurchaseDao _purchaseDao;

  private volatile AugmentedSkuDetailsDao _augmentedSkuDetailsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1; the identity hash is the one written in createAllTables.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new DatabaseOpenCallback(this, 1), IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration.Builder _builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _builder.name(configuration.name);
    _builder.callback(_openCallback);
    // The factory is the one set in the builder's configuration; the open callback runs when this
    // helper first opens the file.
    return configuration.sqliteOpenHelperFactory.create(_builder.build());
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables and no views, so only the three named tables are tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "entitlements", "purchase", "sku_details");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // All three DELETEs share one transaction: if any of them throws, endTransaction rolls back
    // and no table is left half cleared.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `entitlements`");
      _db.execSQL("DELETE FROM `purchase`");
      _db.execSQL("DELETE FROM `sku_details`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public EntitlementsDao getEntitlementsDao() {
    // Double-checked creation: the fast path skips the lock once the DAO exists, and the second
    // check under the lock stops two threads that both saw null from building two instances. The
    // other two getters follow the same pattern.
    if (_entitlementsDao != null) {
      return _entitlementsDao;
    }
    synchronized(this) {
      if (_entitlementsDao == null) {
        _entitlementsDao = new EntitlementsDao_Impl(this);
      }
      return _entitlementsDao;
    }
  }

  @Override
  public PurchaseDao getPurchaseDao() {
    if (_purchaseDao != null) {
      return _purchaseDao;
    }
    synchronized(this) {
      if (_purchaseDao == null) {
        _purchaseDao = new PurchaseDao_Impl(this);
      }
      return _purchaseDao;
    }
  }

  @Override
  public AugmentedSkuDetailsDao getAugmentedSkuDetailsDao() {
    if (_augmentedSkuDetailsDao != null) {
      return _augmentedSkuDetailsDao;
    }
    synchronized(this) {
      if (_augmentedSkuDetailsDao == null) {
        _augmentedSkuDetailsDao = new AugmentedSkuDetailsDao_Impl(this);
      }
      return _augmentedSkuDetailsDao;
    }
  }

  // Creates, opens and validates the billing schema; nested so it can reach the database's protected members.
  static class DatabaseOpenCallback extends RoomOpenHelper.Delegate {
    final LocalBillingDb_Impl database;

    DatabaseOpenCallback(LocalBillingDb_Impl impl, int version) {
      super(version);
      database = impl;
    }

    @Override
    public void createAllTables(SupportSQLiteDatabase _db) {
      // Each table must match its TableInfo in onValidateSchema.
      _db.execSQL("CREATE TABLE IF NOT EXISTS `entitlements` (`entitled` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
      // sku is the primary key, so the table holds one row per sku; purchase_token is its only
      // nullable column.
      _db.execSQL("CREATE TABLE IF NOT EXISTS `purchase` (`quantity` INTEGER NOT NULL, `purchase` TEXT NOT NULL, `sku` TEXT NOT NULL, `purchase_token` TEXT, PRIMARY KEY(`sku`))");
      // sku is the primary key here too; only can_purchase and sku are NOT NULL.
      _db.execSQL("CREATE TABLE IF NOT EXISTS `sku_details` (`can_purchase` INTEGER NOT NULL, `sku` TEXT NOT NULL, `type` TEXT, `price` TEXT, `title` TEXT, `description` TEXT, `originalJson` TEXT, PRIMARY KEY(`sku`))");
      _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
      // Records the identity hash in the database so a later open can compare it with
      // IDENTITY_HASH.
      _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
    }

    @Override
    public void dropAllTables(SupportSQLiteDatabase _db) {
      // Drops the three data tables but leaves room_master_table in place.
      _db.execSQL("DROP TABLE IF EXISTS `entitlements`");
      _db.execSQL("DROP TABLE IF EXISTS `purchase`");
      _db.execSQL("DROP TABLE IF EXISTS `sku_details`");
    }

    @Override
    protected void onCreate(SupportSQLiteDatabase _db) {
      // Runs only when the file is first created, forwarding to each registered callback in the
      // order they were added; when mCallbacks is null nothing runs.
      if (database.mCallbacks != null) {
        for (int i = 0; i < database.mCallbacks.size(); ++i) {
          database.mCallbacks.get(i).onCreate(_db);
        }
      }
    }

    @Override
    public void onOpen(SupportSQLiteDatabase _db) {
      // Set before the invalidation tracker and the callbacks use the open database.
      database.mDatabase = _db;
      // Invalidation tracking is set up on this connection before the registered onOpen callbacks
      // receive it.
      database.internalInitInvalidationTracker(_db);
      if (database.mCallbacks != null) {
        for (int i = 0; i < database.mCallbacks.size(); ++i) {
          database.mCallbacks.get(i).onOpen(_db);
        }
      }
    }

    @Override
    public void onPreMigrate(SupportSQLiteDatabase _db) {
      // Removes Room's full-text-search sync triggers before a migration changes the tables.
      androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
    }

    @Override
    public void onPostMigrate(SupportSQLiteDatabase _db) {
    }

    /**
     * Checks the tables in the order entitlements, purchase, sku_details and returns the first
     * failure, so a bad purchase table means sku_details is not checked at all.
     */
    @Override
    protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
      final HashMap<String, TableInfo.Column> entitlements = new HashMap<>(2);
      entitlements.put("entitled", new TableInfo.Column("entitled", "INTEGER", true, 0, null, 1));
      // The fourth argument is the column's position in the primary key, 0 for none, so id alone
      // forms the key, as sku does in the other two tables.
      entitlements.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
      RoomOpenHelper.ValidationResult _result = validate(_db, "entitlements", "Premium", entitlements);
      if (!_result.isValid) {
        return _result;
      }
      final HashMap<String, TableInfo.Column> purchase = new HashMap<>(4);
      purchase.put("quantity", new TableInfo.Column("quantity", "INTEGER", true, 0, null, 1));
      purchase.put("purchase", new TableInfo.Column("purchase", "TEXT", true, 0, null, 1));
      purchase.put("sku", new TableInfo.Column("sku", "TEXT", true, 1, null, 1));
      // notNull is false to match the nullable purchase_token column created in createAllTables.
      purchase.put("purchase_token", new TableInfo.Column("purchase_token", "TEXT", false, 0, null, 1));
      _result = validate(_db, "purchase", "CachedPurchase", purchase);
      if (!_result.isValid) {
        return _result;
      }
      final HashMap<String, TableInfo.Column> skuDetails = new HashMap<>(7);
      skuDetails.put("can_purchase", new TableInfo.Column("can_purchase", "INTEGER", true, 0, null, 1));
      skuDetails.put("sku", new TableInfo.Column("sku", "TEXT", true, 1, null, 1));
      skuDetails.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
      skuDetails.put("price", new TableInfo.Column("price", "TEXT", false, 0, null, 1));
      skuDetails.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
      skuDetails.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
      skuDetails.put("originalJson", new TableInfo.Column("originalJson", "TEXT", false, 0, null, 1));
      return validate(_db, "sku_details", "AugmentedSkuDetails", skuDetails);
    }

    // A mismatch returns a failed result carrying both layouts, so the database is not opened
    // with an unexpected table shape.
    private static RoomOpenHelper.ValidationResult validate(SupportSQLiteDatabase _db, String table, String entity, HashMap<String, TableInfo.Column> columns) {
      // The expected layout lists no foreign keys and no indices.
      final TableInfo expectedInfo = new TableInfo(table, columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
      final TableInfo foundInfo = TableInfo.read(_db, table);
      if (!expectedInfo.equals(foundInfo)) {
        // The message names the table and the entity class, for example
        // purchase(com.melbedex.notes.billing.localdb.CachedPurchase)., followed by the expected
        // and the found layout.
        return new RoomOpenHelper.ValidationResult(false, table + "(com.melbedex.notes.billing.localdb." + entity + ").\n"
                + " Expected:\n" + expectedInfo + "\n"
                + " Found:\n" + foundInfo);
      }
      // A matching table gives a valid result with no message.
      return new RoomOpenHelper.ValidationResult(true, null);
    }
  }
}
