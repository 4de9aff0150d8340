// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves:
// only the members the app calls. There is no store: it answers unpaid.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
