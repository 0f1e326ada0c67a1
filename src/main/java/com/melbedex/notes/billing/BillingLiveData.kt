package com.melbedex.notes.billing

import androidx.lifecycle.LiveData
import com.melbedex.notes.billing.localdb.AugmentedSkuDetails
import com.melbedex.notes.billing.localdb.Premium

/**
 * The SKU details saved in the local billing database; Room refreshes it when they change.
 */
fun createInappSkuDetailsListLiveData(repository: BillingRepository): LiveData<List<AugmentedSkuDetails>> =
        repository.localCacheBillingClient.augmentedSkuDetailsDao.all

/**
 * The entitled Premium row of the local billing database, or null while there is none.
 */
fun createPremiumLiveData(repository: BillingRepository): LiveData<Premium> =
        repository.localCacheBillingClient.entitlementsDao.premium
