/*
 * Handles the result of consuming a purchase. An OK response writes Premium(true) through the
 * repository in a new coroutine on the main dispatcher; any other code only logs the debug
 * message.
 */
package com.melbedex.notes.billing

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.melbedex.notes.billing.localdb.Premium
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Grants the premium entitlement once a verified purchase has been consumed.
 */
class ConsumeResponseHandler(private val purchase: Purchase, private val repository: BillingRepository) :
        ConsumeResponseListener {
    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        when (billingResult.responseCode) {
            // Each response makes its own scope with a fresh Job, which nothing here cancels.
            BillingClient.BillingResponseCode.OK ->
                CoroutineScope(Job() + Dispatchers.Main).launch { repository.setEntitlement(Premium(true)) }
            else -> Log.w(TAG, billingResult.debugMessage)
        }
    }

    companion object {
        private const val TAG = "ConsumeResponseHandler"
    }
}
