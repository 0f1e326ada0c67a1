/*
 * Gives the UI the billing repository's premium and SKU detail data, and forwards purchase queries
 * and purchase launches to that repository. Every instance uses the single repository returned by
 * getOrCreate. The model starts the repository's data source connections when it is created and
 * ends the billing connection when it is cleared.
 */
package com.melbedex.notes.billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.melbedex.notes.billing.localdb.AugmentedSkuDetails
import com.melbedex.notes.billing.localdb.Premium
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

class BillingViewModel(application: Application) : AndroidViewModel(application) {

    private val viewModelScope = CoroutineScope(Job() + Dispatchers.Main)
    private val repository: BillingRepository = BillingRepository.getOrCreate(application)
    val premiumLiveData: LiveData<Premium>
    val inappSkuDetailsLiveData: LiveData<List<AugmentedSkuDetails>>

    init {
        // The repository is shared, so each new view model calls this again and the repository
        // builds a fresh billing client every time.
        repository.startDataSourceConnections()

        premiumLiveData = repository.premiumLiveData
        inappSkuDetailsLiveData = repository.inappSkuDetailsListLiveData
    }

    /**
     * Re-queries the purchases.
     */
    fun queryPurchases() = repository.queryPurchasesAsync()

    /**
     * Launch purchase from Activity
     */
    fun purchase(activity: Activity, augmentedSkuDetails: AugmentedSkuDetails) =
            repository.launchPurchaseFlow(activity, augmentedSkuDetails)

    override fun onCleared() {
        super.onCleared()
        // Because the repository is shared, this ends the billing connection for every holder of
        // it, not just for this model.
        repository.endConnection()
        viewModelScope.coroutineContext.cancel()
    }
}
