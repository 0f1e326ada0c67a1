package com.melbedex.notes.billing.localdb

import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Augmented skuDetails.
 */
@Entity(tableName = "sku_details")
data class AugmentedSkuDetails(
    @ColumnInfo(name = "can_purchase")
    val canPurchase: Boolean,
    @PrimaryKey @NonNull val sku: String,
    val type: String?,
    val price: String?,
    val title: String?,
    val description: String?,
    val originalJson: String?
)
