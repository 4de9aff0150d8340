// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves:
// only the members the app calls. There is no store: it answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Connects at once, returns details for each SKU asked, lists only the purchases a test recorded
 * with {@link #recordPurchase} and buys nothing in a billing flow.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private final SharedPreferences mPurchases;
    private final PurchasesUpdatedListener mListener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mPurchases = purchases(context);
        mListener = listener;
    }

    private static SharedPreferences purchases(Context context) {
        return context.getSharedPreferences("billing_standin_purchases", Context.MODE_PRIVATE);
    }

    /**
     * Records a purchase of the SKU, not yet acknowledged. For tests only: the app never calls it.
     */
    public static void recordPurchase(Context context, String sku) {
        purchases(context).edit().putBoolean(sku, false).commit();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mContext, mListener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (Map.Entry<String, ?> e : mPurchases.getAll().entrySet()) {
            list.add(new Purchase(e.getKey(), (Boolean) e.getValue()));
        }
        return new Purchase.PurchasesResult(list);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mPurchases.edit().putBoolean(params.getPurchaseToken(), true).commit();
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // no store to pay in: the flow ends as if the user had backed out
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED);
        mListener.onPurchasesUpdated(result, null);
        return result;
    }
}
