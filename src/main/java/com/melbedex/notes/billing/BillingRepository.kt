package com.melbedex.notes.billing

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.melbedex.notes.billing.localdb.AugmentedSkuDetails
import com.melbedex.notes.billing.localdb.Entitlement
import com.melbedex.notes.billing.localdb.LocalBillingDb
import com.melbedex.notes.billing.localdb.Premium
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One shared instance per process, obtained through getOrCreate. startDataSourceConnections must
 * run before any other method, since both lateinit clients are only assigned there.
 */
class BillingRepository private constructor(private val application: Application) :
        PurchasesUpdatedListener, BillingClientStateListener {

    private lateinit var playStoreBillingClient: BillingClient
    internal lateinit var localCacheBillingClient: LocalBillingDb
        private set

    /**
     * SKUs for our in-apps products
     */
    object NoteSku {
        val itemProSku = "com.melbedex.notes.item_pro"
        /**
         * There are no one-time products; the pro item is listed only among subscriptions.
         */
        val inappSkus = emptyList<String>()
        val subsSkus = listOf(itemProSku)
    }

    /**
     * Built once, on first read, and shared by every caller afterwards.
     */
    val inappSkuDetailsListLiveData: LiveData<List<AugmentedSkuDetails>> by lazy {
        createInappSkuDetailsListLiveData(this)
    }

    val premiumLiveData: LiveData<Premium> by lazy {
        createPremiumLiveData(this)
    }

    /**
     * Starts a connection to Google Play billing unless the client is already ready.
     *
     * To know any time Google Play is disconnected, see [onBillingServiceDisconnected].
     * To know if the connection is a success or failure, see [onBillingSetupFinished].
     * @return true if a connection was started
     */
    private fun connectToPlayBillingService(): Boolean {
        Log.d(TAG, "connectToPlayBillingService")
        // isReady is true when we have a good billing client connection
        if (!playStoreBillingClient.isReady) {
            playStoreBillingClient.startConnection(this)
            return true
        }
        return false
    }

    /**
     * Google Play Billing Library initialization
     */
    private fun initBillingClient() {
        playStoreBillingClient = BillingClient
                .newBuilder(application.applicationContext)
                .enablePendingPurchases()
                .setListener(this)
                .build()
        // The client is not ready on return; the outcome arrives later in onBillingSetupFinished.
        connectToPlayBillingService()
    }

    /**
     * Checks whether subscriptions are supported; reconnects if the billing service is disconnected.
     */
    private fun isSubscriptionSupported2(): Boolean {
        // Any non-OK code yields false. A disconnect starts a reconnect, but this call still
        // reports false.
        val billingResult =
                playStoreBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        var isSubscriptionSupported = false
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                isSubscriptionSupported = true
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                // BillingClient is no longer connected; restart the connection
                connectToPlayBillingService()
            }
            else -> Log.w(TAG, "isSubscriptionSupported() error: ${billingResult.debugMessage}")
        }
        return isSubscriptionSupported
    }

    /**
     * Queries the in-app purchases, and the subscription purchases where subscriptions are
     * supported, and hands them on for processing.
     */
    fun queryPurchasesAsync() {
        Log.d(TAG, "queryPurchasesAsync called")
        // Both product types are gathered into one batch so they are saved in a single job.
        val purchasesResult = HashSet<Purchase>()
        // queryPurchases answers synchronously from the Play Store cache; a null result or list
        // adds nothing.
        var result = playStoreBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
        Log.d(TAG, "queryPurchasesAsync INAPP results: ${result?.purchasesList?.size}")
        result?.purchasesList?.apply { purchasesResult.addAll(this) }
        if (isSubscriptionSupported2()) {
            result = playStoreBillingClient.queryPurchases(BillingClient.SkuType.SUBS)
            result?.purchasesList?.apply { purchasesResult.addAll(this) }
            Log.d(TAG, "queryPurchasesAsync SUBS results: ${result?.purchasesList?.size}")
        }
        // An empty set is still passed on; only purchases whose signatures verify reach the
        // database.
        launchSavePurchases(purchasesResult)
    }

    /**
     * Sets up the billing client and the local cache.
     */
    fun startDataSourceConnections() {
        Log.d(TAG, "startDataSourceConnections")
        initBillingClient()
        localCacheBillingClient = LocalBillingDb.getDatabase(application)
    }

    fun endConnection() {
        // Only the Play client is closed; the local database stays open.
        playStoreBillingClient.endConnection()
        Log.d(TAG, "startDataSourceConnections")
    }

    /**
     * Use in-app Security.verifyPurchase() method to verify purchases client-side
     * @param purchase The purchase to verify
     * @return true if the purchase is valid else false
     */
    private fun isValidPurchase(purchase: Purchase) =
            Security.verifyPurchase(Security.publicKey, purchase.originalJson, purchase.signature)

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Log.d(TAG, "onBillingSetupFinished successfully")
                // SKU details and purchases are refreshed on every successful connection,
                // reconnections included.
                querySkuDetails(BillingClient.SkuType.INAPP, NoteSku.subsSkus)
                queryPurchasesAsync()
                // refresh purchase/sku data from client on successful connection to billing service
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.d(TAG, billingResult.debugMessage)
                // Billing API version is not supported for the type requested.
            }
            else -> { Log.d(TAG, billingResult.debugMessage) }
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected")
        // Reconnects immediately on every disconnect, with no delay or retry limit.
        connectToPlayBillingService()
    }

    /**
     * Save the purchases of a set whose signatures verify to our local database
     * @param purchases set of purchases
     * @return Job
     */
    private fun launchSavePurchases(purchases: Set<Purchase>) = CoroutineScope(Job() + Dispatchers.IO)
            .launch {
                // Runs on IO in a fresh scope that no lifecycle cancels. Purchases failing the
                // signature check are dropped without a log, and an empty list inserts no rows.
                val verifiedPurchases = purchases.filter { isValidPurchase(it) }
                localCacheBillingClient.purchaseDao.insertPurchases(*verifiedPurchases.toTypedArray())
                processPurchases(verifiedPurchases)
            }

    /**
     * Save a purchase whose signature verifies to our local database
     * @param purchase the purchase
     * @return Job
     */
    private fun launchSavePurchase(purchase: Purchase) = CoroutineScope(Job() + Dispatchers.IO)
            .launch {
                // Same signature check as launchSavePurchases, applied to a single purchase.
                if (isValidPurchase(purchase)) {
                    localCacheBillingClient.purchaseDao.insertPurchases(purchase)
                }
            }

    /**
     * Query the SKUs of a given type. The SkuDetailsResponseHandler handles returned SKU details.
     * @param skuType - SkuType of the products
     * @param skusList - list of product IDs
     */
    private fun querySkuDetails(
            @BillingClient.SkuType skuType: String,
            skusList: List<String>
    ) {
        val skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(skusList)
                .setType(skuType)
                .build()
        Log.d(TAG, "querySkuDetailsAsync for $skuType")
        // Results arrive asynchronously in SkuDetailsResponseHandler, not from this call.
        playStoreBillingClient.querySkuDetailsAsync(
                skuDetailsParams,
                SkuDetailsResponseHandler(this)
        )
    }

    /**
     * Launching the billing flow.
     * @param activity
     * @param augmentedSkuDetails the SKU details to purchase
     */
    fun launchPurchaseFlow(activity: Activity, augmentedSkuDetails: AugmentedSkuDetails) =
            launchPurchaseFlow(activity, SkuDetails(augmentedSkuDetails.originalJson))

    /**
     * Launch the purchase flow from SkuDetails
     */
    fun launchPurchaseFlow(activity: Activity, skuDetails: SkuDetails) {
        val purchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
        // The outcome of the flow is reported through onPurchasesUpdated.
        playStoreBillingClient.launchBillingFlow(activity, purchaseParams)
    }

    /**
     * Purchases resolve in this function.
     *
     * Responds to:
     *  a success (after user enters payment info)
     *  a user-canceled dialog
     *  an unexpected error from Play or Billing lib
     * @param billingResult response
     * @param purchases list of resulting purchases
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // With OK but a null list nothing is saved; toSet drops equal entries before
                // saving.
                purchases?.apply { launchSavePurchases(this.toSet()) }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d(TAG, billingResult.debugMessage)
                // item already owned? call queryPurchasesAsync to verify and process all such items
                queryPurchasesAsync()
            }
            // Only reconnects; the purchase that triggered this is not retried.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> connectToPlayBillingService()
            else -> Log.i(TAG, billingResult.debugMessage)
        }
    }

    /**
     * Stores the entitlement on the IO dispatcher.
     */
    internal suspend fun setEntitlement(entitlement: Entitlement): Unit = withContext(Dispatchers.IO) {
        // Callable from the main thread, since the insert is moved to IO.
        localCacheBillingClient.entitlementsDao.insert(entitlement)
    }

    /**
     * Consume each purchase through the billing client.
     */
    private fun processPurchases(purchases: List<Purchase>) {
        // Each purchase is consumed separately; ConsumeResponseHandler receives that purchase and
        // this repository for the result.
        purchases.forEach {
            val consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(it.purchaseToken)
                    .build()
            playStoreBillingClient.consumeAsync(consumeParams, ConsumeResponseHandler(it, this@BillingRepository))
        }
    }

    companion object {

        private const val TAG = "BillingRepository"

        /**
         * Volatile so the unlocked first read in getOrCreate sees an instance published inside
         * synchronized.
         */
        @Volatile
        private var INSTANCE: BillingRepository? = null
        /**
         * Get a reference to the repository with this function
         */
        fun getOrCreate(application: Application) = INSTANCE ?: synchronized(this) {
            // Checked again under the lock so threads racing past the first check still create
            // only one instance.
            INSTANCE ?: BillingRepository(application)
                    .also { INSTANCE = it }
        }
    }
}
