package com.melbedex.notes.billing.localdb

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * A class which caches the entitlements, purchases and sku details in the local storage.
 */
@Database(entities = [Premium::class, CachedPurchase::class, AugmentedSkuDetails::class], version = 1)
@TypeConverters(
    PurchaseTypeConverter::class
)
/**
 * Lists Premium rather than the abstract Entitlement, because Premium is the concrete class mapped
 * to the entitlements table.
 */
abstract class LocalBillingDb : RoomDatabase() {

    abstract val entitlementsDao: EntitlementsDao

    /**
     * gets Purchase Dao.
     *
     * @return purchase dao.
     */
    abstract val purchaseDao: PurchaseDao

    /**
     * gets augmented skuDetails dao.
     * @return skuDetails dao.
     */
    abstract val augmentedSkuDetailsDao: AugmentedSkuDetailsDao

    companion object {
        /**
         * Database name.
         */
        var databaseName = "purchase_db"
            /**
             * Callers can read the name but not change it.
             */
            private set

        @Volatile
        private var instance: LocalBillingDb? = null

        /**
         * Builds an instance of LocalBillingDb.
         *
         * @param context Context to build the database.
         * @return The new or existing instance of the LocalBillingDb.
         */
        fun getDatabase(context: Context): LocalBillingDb {
            // Double-checked locking. Because the field is volatile, the unlocked check sees a
            // fully built instance. The second check stops two threads from both building one.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        // Uses the application context so the process-wide instance does not hold
                        // on to an Activity.
                        instance = buildDatabase(context.applicationContext)
                    }
                }
            }
            // Cannot be null here, because it was set above and is never cleared.
            return instance!!
        }

        private fun buildDatabase(context: Context): LocalBillingDb {
            val builder = Room.databaseBuilder(context, LocalBillingDb::class.java, databaseName)
            builder.fallbackToDestructiveMigration()
            return builder.build()
        }
    }
}
