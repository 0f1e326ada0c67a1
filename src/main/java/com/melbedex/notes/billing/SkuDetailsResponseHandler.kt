package com.melbedex.notes.billing

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Saves the SKU details that Play returns into the local billing database, where
 * inappSkuDetailsListLiveData picks them up.
 */
class SkuDetailsResponseHandler(private val repository: BillingRepository) : SkuDetailsResponseListener {
    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> skuDetailsList?.apply {
                // Room refuses the main thread, so the rows are written on IO.
                CoroutineScope(Job() + Dispatchers.IO).launch {
                    forEach { repository.localCacheBillingClient.augmentedSkuDetailsDao.upsertSkuDetails(it) }
                }
            }
            else -> Log.e(TAG, billingResult.debugMessage)
        }
    }

    companion object {
        private const val TAG = "SkuDetailsResponse"
    }
}
