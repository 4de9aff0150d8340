// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves:
// only the members the app calls. There is no store: it answers unpaid.
package com.android.billingclient.api;

import java.util.List;

/**
 * A purchase recorded with BillingClient.recordPurchase; its SKU serves as its token.
 */
public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String mSku;
    private final boolean mAcknowledged;

    Purchase(String sku, boolean acknowledged) {
        mSku = sku;
        mAcknowledged = acknowledged;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public String getPurchaseToken() {
        return mSku;
    }

    public String getSku() {
        return mSku;
    }

    public static class PurchasesResult {
        private final List<Purchase> mPurchases;

        PurchasesResult(List<Purchase> purchases) {
            mPurchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchases;
        }
    }
}
