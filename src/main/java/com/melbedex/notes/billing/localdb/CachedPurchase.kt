/*
 * Wraps a billing Purchase as a Room row in the purchase table, keyed by the purchase's sku and
 * also storing its token. The init block copies both from the wrapped purchase, and equality and
 * hashing go through that purchase.
 */
package com.melbedex.notes.billing.localdb

import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.android.billingclient.api.Purchase

/**
 * Augmented purchase.
 */
@Entity(tableName = "purchase")
class CachedPurchase(data: Purchase) {
    var quantity = 0

    @TypeConverters(PurchaseTypeConverter::class)
    val purchase: Purchase

    @PrimaryKey
    @NonNull
    val sku: String?

    @ColumnInfo(name = "purchase_token")
    val purchaseToken: String?

    override fun equals(other: Any?): Boolean {
        // Only the wrapped purchases are compared, so two wrappers around equal purchases match.
        if (other is CachedPurchase) {
            return purchase == other.purchase
        } else if (other is Purchase) {
            return purchase == other
        }
        return false
    }

    override fun hashCode(): Int {
        return purchase.hashCode()
    }

    init {
        purchase = data
        sku = purchase.sku
        purchaseToken = purchase.purchaseToken
    }
}
