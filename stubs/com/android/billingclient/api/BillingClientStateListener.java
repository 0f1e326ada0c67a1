// Stand-in for the Play Billing library (com.android.billingclient:billing 2.x), which is not
// served here: only the members the app calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
