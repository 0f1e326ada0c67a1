/*
 * Premium entitlement row holding one flag, with isNotEntitled as its negation.
 */
package com.melbedex.notes.billing.localdb

import androidx.room.Entity

/**
 * Represents the premium entitlement.
 */
@Entity(tableName = "entitlements")
data class Premium constructor(val entitled: Boolean) : Entitlement() {
    val isNotEntitled: Boolean
        get() = !entitled
}
