// Stand-in for the Play Billing library (com.android.billingclient:billing 2.x), which is not
// served here. It holds only the members the app calls, and it answers unpaid: setup succeeds, SKU
// details echo the request, the purchase flow ends canceled, and no purchase exists unless a
// test gives one through setPurchasesForTest.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /**
     * The purchases that queryPurchases answers, by sku type. Empty unless a test fills it.
     */
    private static final Map<String, List<Purchase>> purchases = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Test only: the purchases queryPurchases(skuType) returns from now on; none clears them.
     */
    public static void setPurchasesForTest(String skuType, Purchase... given) {
        purchases.put(skuType, new ArrayList<>(Arrays.asList(given)));
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Reports a successful setup on the main thread, as the library does.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> given = purchases.get(skuType);
        return new Purchase.PurchasesResult(given == null ? new ArrayList<Purchase>() : new ArrayList<>(given));
    }

    /**
     * Answers one SkuDetails per requested sku, built from the request alone: no price, title or
     * description is known here.
     */
    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        handler.post(() -> {
            List<SkuDetails> details = new ArrayList<>();
            try {
                for (String sku : params.getSkusList()) {
                    JSONObject json = new JSONObject().put("productId", sku).put("type", params.getSkuType());
                    details.add(new SkuDetails(json.toString()));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
        });
    }

    /**
     * The flow opens and the buyer leaves it without paying: no purchase is made.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> listener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "Purchase canceled"), null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Only a purchase a test gave can be consumed.
     */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        handler.post(() -> {
            int code = BillingResponseCode.ITEM_NOT_OWNED;
            for (List<Purchase> list : purchases.values()) {
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        code = BillingResponseCode.OK;
                    }
                }
            }
            responseListener.onConsumeResponse(new BillingResult(code, ""), params.getPurchaseToken());
        });
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
