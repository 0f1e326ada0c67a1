package com.melbedex.notes.billing.localdb

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.android.billingclient.api.SkuDetails

@Dao
interface AugmentedSkuDetailsDao {
    /**
     * Retrieves all the sku details.
     *
     * @return all sku details.
     */
    @get:Query("SELECT * from sku_details")
    val all: LiveData<List<AugmentedSkuDetails>>

    /**
     * REPLACE overwrites the whole row when the sku already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(details: AugmentedSkuDetails)

    @Query("SELECT * from sku_details where sku = :sku")
    fun getBySku(sku: String): AugmentedSkuDetails?

    /**
     * Updates canPurchase column in sku_details table.
     *
     * @param sku The sku which will be updated.
     * @param canPurchase The value indicating if the sku can be purchased.
     */
    @Query("UPDATE sku_details SET can_purchase = :canPurchase WHERE sku = :sku")
    fun updateCanPurchase(sku: String?, canPurchase: Boolean)

    /**
     * Inserts SkuDetails into database, keeping the stored canPurchase value.
     *
     * @param skuDetails skuDetails will be inserted into database.
     */
    fun upsertSkuDetails(skuDetails: SkuDetails): SkuDetails {
        // A sku seen for the first time defaults to purchasable, and an existing row keeps its
        // stored flag, so refreshing the details never resets it.
        val canPurchase = getBySku(skuDetails.sku)?.canPurchase ?: true
        // Assumes toString() starts with the "SkuDetails: " prefix and keeps only the text after
        // it.
        val originalJson = skuDetails.toString().substring("SkuDetails: ".length)
        insert(AugmentedSkuDetails(canPurchase, skuDetails.sku, skuDetails.type, skuDetails.price, skuDetails.title, skuDetails.description, originalJson))
        return skuDetails
    }

    /**
     * Inserts a new SkuDetails into database, or updates its canPurchase field.
     *
     * @param sku The sku will be inserted or updated.
     * @param canPurchase The boolean indicating if the sku can be purchased.
     */
    fun upsertCanPurchase(sku: String, canPurchase: Boolean) {
        // An existing row only has its flag changed, so type, price and the other details stay. A
        // new sku gets a row with only the flag set.
        if (getBySku(sku) != null) {
            updateCanPurchase(sku, canPurchase)
        } else {
            insert(AugmentedSkuDetails(canPurchase, sku, null, null, null, null, null))
        }
    }
}
