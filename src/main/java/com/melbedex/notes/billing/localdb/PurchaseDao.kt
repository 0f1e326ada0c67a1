package com.melbedex.notes.billing.localdb

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.android.billingclient.api.Purchase

@Dao
interface PurchaseDao {
    /**
     * Inserts a list of purchases into the database.
     *
     * @param purchases A list of purchases to insert into the database.
     */
    fun insertPurchases(vararg purchases: Purchase) {
        // Each purchase is wrapped and written separately. Purchases sharing a sku replace each
        // other, so the last one in the list wins.
        for (purchase in purchases) {
            insertCachedPurchase(CachedPurchase(purchase))
        }
    }

 /**
  * REPLACE keyed on sku overwrites any stored purchase for the same sku.
  */
 @Insert(onConflict = OnConflictStrategy.REPLACE)
 fun insertCachedPurchase(purchase: CachedPurchase)

 /**
 * Inserts a purchase into the database, wrapped as the [CachedPurchase] entity.
 *
 * @param purchase A purchase to insert into the database.
 */
 fun insertPurchase(purchase: Purchase) = insertCachedPurchase(CachedPurchase(purchase))


    /**
     * Retrieves all the purchases.
     *
     * @return all purchases.
     */
    @get:Query("SELECT * from purchase")
    val all: List<CachedPurchase>
}
