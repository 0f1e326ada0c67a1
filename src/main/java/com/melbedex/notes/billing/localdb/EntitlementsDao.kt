package com.melbedex.notes.billing.localdb

import androidx.annotation.Nullable
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * The premium LiveData holds null when no row has entitled = 1, and otherwise holds the entitled
 * row.
 */
@Dao
interface EntitlementsDao {
    /**
     * Inserts a Premium entitlement in the database.
     *
     * @param premium A premium entitlement to insert in the database.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPremium(premium: Premium)

    /**
     * Inserts multiple entitlements.
     *
     * @param entitlements A list of entitlements to insert into the database.
     */
    fun insert(vararg entitlements: Entitlement) {
        // Only Premium entitlements are stored. Other subclasses are skipped without error, and an
        // empty call does nothing.
        for (ent in entitlements) {
            if (ent is Premium) {
                insertPremium(ent)
            }
        }
    }

    /**
     * Retrieves the current Premium status entitlement.
     *
     * @return Premium entitlement.
     */
    @get:Nullable
    @get:Query("SELECT * FROM entitlements WHERE entitled = 1")
    val premium: LiveData<Premium>
}
