/*
 * Each test builds BillingViewModel on the test application after resetSingletons, keeps its
 * LiveData observed so it loads, and waits for Room and billing callbacks with settle or awaited.
 * One test checks that the sku details load, two check that a purchase flow or a purchase refresh
 * leaves premium null and the purchase table empty, and one consumes a set purchase directly to
 * see premium become entitled.
 */
package com.melbedex.notes.billing

import android.app.Activity
import androidx.lifecycle.LiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.melbedex.notes.billing.localdb.CachedPurchase
import com.melbedex.notes.resetSingletons
import com.melbedex.notes.settle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * The premium jobs as the app runs them: BillingViewModel over the Play Billing stand-in and the
 * local billing database.
 */
@RunWith(RobolectricTestRunner::class)
class BillingViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pro = BillingRepository.NoteSku.itemProSku
    /**
     * A purchase for the pro sku, carrying a fixed signature string.
     */
    private val purchase = Purchase("""{"productId":"$pro","purchaseToken":"token"}""", "c2lnbmF0dXJl")

    @Before
    fun setUp() = resetSingletons()

    /**
     * With no purchases after the type, this sets the in-app purchases back to none, so a purchase
     * set by one test does not reach the next.
     */
    @After
    fun tearDown() = BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP)

    /**
     * observeForever keeps the LiveData active so its source loads; the empty observer is never
     * removed.
     */
    private fun <T> LiveData<T>.observed(): LiveData<T> = apply { observeForever { } }

    // Room's queries run on its own threads: waits up to about 3 s for a value that is done.
    private fun <T> LiveData<T>.awaited(done: (T) -> Boolean = { true }): T {
        // Each round sleeps about 30 ms in settle, so 100 rounds give the 3 s; if nothing passes
        // done by then, the last value is returned as it is and fails the caller's assertion, and
        // value!! throws when it is still null.
        repeat(100) { value?.let { if (done(it)) return it }; settle(1) }
        return value!!
    }

    // Room refuses the main thread, which the test runs on.
    private fun savedPurchases(): List<CachedPurchase> = Executors.newSingleThreadExecutor().submit(Callable {
        // get() blocks the test until the query on the other thread returns.
        BillingRepository.getOrCreate(app).localCacheBillingClient.purchaseDao.all
    }).get()

    @Test
    fun connectSavesTheSkuDetails() {
        val details = BillingViewModel(app).inappSkuDetailsLiveData.observed().awaited { it.isNotEmpty() }
        assertEquals(listOf(pro), details.map { it.sku })
        assertTrue(details[0].canPurchase)
    }

    @Test
    fun purchaseStaysUnpaid() {
        val viewModel = BillingViewModel(app)
        val premium = viewModel.premiumLiveData.observed()
        val details = viewModel.inappSkuDetailsLiveData.observed().awaited { it.isNotEmpty() }
        // A bare Activity is built only to launch the purchase flow from.
        viewModel.purchase(Robolectric.buildActivity(Activity::class.java).setup().get(), details.first())
        settle()
        assertNull(premium.value)
        assertTrue(savedPurchases().isEmpty())
    }

    @Test
    fun purchasesRefreshSavesNothingWithoutAKey() {
        BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, purchase)
        val viewModel = BillingViewModel(app)
        val premium = viewModel.premiumLiveData.observed()
        settle()
        // Asked for purchases again after connecting, the repository still stores nothing and
        // premium stays null.
        viewModel.queryPurchases()
        settle()
        assertTrue(savedPurchases().isEmpty())
        assertNull(premium.value)
    }

    /**
     * The app reaches this consume only past the signature check; here the test consumes its own
     * purchase the way processPurchases does.
     */
    @Test
    fun consumedProPurchaseEntitlesPremium() {
        BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, purchase)
        val premium = BillingViewModel(app).premiumLiveData.observed()
        settle()
        val repository = BillingRepository.getOrCreate(app)
        BillingClient.newBuilder(app).enablePendingPurchases().setListener(repository).build()
                .consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(),
                        ConsumeResponseHandler(purchase, repository))
        assertTrue(premium.awaited().entitled)
    }
}
