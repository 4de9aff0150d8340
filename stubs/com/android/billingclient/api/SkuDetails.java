// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves:
// only the members the app calls. There is no store: it answers unpaid.
package com.android.billingclient.api;

/**
 * Details of a SKU. Without a store there is no real title, price or description: the SKU stands
 * for its title and description, and the price is unknown.
 */
public class SkuDetails {
    private final String mSku;

    SkuDetails(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mSku;
    }

    /**
     * Always "-", while Play Billing returns a formatted price.
     */
    public String getPrice() {
        return "-";
    }

    public String getDescription() {
        return mSku;
    }
}
