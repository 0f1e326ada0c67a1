/*
 * Abstract base for rows of the entitlements table; each row carries an integer primary key id.
 */
package com.melbedex.notes.billing.localdb

import androidx.annotation.NonNull
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Base class of an Entitlement.
 */
@Entity(tableName = "entitlements")
abstract class Entitlement {
    @NonNull
    @PrimaryKey(autoGenerate = true)
    var id = 1
}
