/*
 * Room stores a Purchase as its original JSON and signature joined by a pipe, and rebuilds it by
 * splitting on that pipe.
 */
package com.melbedex.notes.billing.localdb

import androidx.room.TypeConverter
import com.android.billingclient.api.Purchase

/**
 * Type converter to serialize and deserialize Purchase objects.
 */
class PurchaseTypeConverter {
    @TypeConverter
    fun serialize(purchase: Purchase): String {
        return purchase.originalJson + "|" + purchase.signature
    }

    @TypeConverter
    fun deserialize(data: String): Purchase {
        val splits = data.split('|')
        return Purchase(splits[0], splits[1])
    }
}
