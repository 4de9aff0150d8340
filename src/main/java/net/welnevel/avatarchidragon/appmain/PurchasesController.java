/*
 * Sells in-app products through the Play Billing client and turns each owned purchase into a
 * persistent entitlement stored in the default SharedPreferences. Call startGPlay first, because
 * it creates the main-thread handler that every callback posts to. Setup, product lookup and
 * purchase lookup then run as a chain. A successful connection triggers the SKU query, and the SKU
 * response triggers the purchase query. Each purchased item is acknowledged if needed and then
 * redeemed into preference flags or counters. Callers register the three Runnables beforehand so
 * they run on the main thread at each stage of the chain.
 */
package net.welnevel.avatarchidragon.appmain;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class PurchasesController
{

    /**
     * One editor is shared by every write below, and each write is committed synchronously right
     * away.
     */
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mSharedPreferences;
    private BillingClient billingClient;
    private Context mContext;
    /**
     * Stays null until the first SKU query answers, so getSkuDetails returns null before then.
     */
    private List<SkuDetails> mSkuDetailsList; //details following a check of what is available in the play store
    private List<Purchase> mPurchasesList; //complete list of purchases in the play store

    private Runnable mOnBillingSetupFinished;
    private Runnable mOnSkuDetailsResponseRunner;
    private Runnable mOnPurchasesAvailableRunner;

    /**
     * Counts every call to startConnection, including the first, and is never reset, so the retry
     * limit below covers the controller's whole lifetime.
     */
    private int mConnectionTries;
    private Handler mainHandler; //posts the runners on the main thread

    /**
     * Filled by the constructor, for example remove_advertisements, save_extension_one and
     * itempack_halloween. Each item pack name gets the itempack_ prefix that redeem and the image
     * lookups later strip off.
     */
    List<String> mSkuList = new ArrayList<>(); //lists of the SKUs to be requested
    List<String> mItempackslist = new ArrayList<>();

    /**
     * Receives results from launched billing flows, not from the queries. On success it replaces
     * the cached purchase list, redeems each purchase, and notifies the purchases runner on the
     * main thread.
     */
    private PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener()
    {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
        {
            // A null list with an OK code is treated like a failure, so nothing is redeemed and no
            // runner is posted.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
            {
                mPurchasesList = purchases;
                for (Purchase p : mPurchasesList)
                {
                    handlePurchase(p);
                }
                if (PurchasesController.this.mOnPurchasesAvailableRunner != null)
                {
                    PurchasesController.this.mainHandler.post(PurchasesController.this.mOnPurchasesAvailableRunner);
                }
            }
            else
            {
                int i = billingResult.getResponseCode();
            }
        }
    };


    /**
     * Only reads preferences and builds the SKU list; no billing work starts until startGPlay is
     * called.
     */
    public PurchasesController(Context context)
    {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mSharedPreferences.edit();
        mSkuList.add("remove_advertisements");
        mSkuList.add("save_extension_one");

        mItempackslist.add("halloween");

        for(String s: mItempackslist)
        {
            mSkuList.add("itempack_" + s);
        }
    }

    public void startGPlay()
    {
        // Must come before setupGPlay, because the connection and query callbacks post through
        // mainHandler.
        this.mainHandler = new Handler(mContext.getMainLooper());
        this.setupGPlay();
    }

    private void setupGPlay()
    {
        // Pending purchases are enabled here. handlePurchase redeems only purchases in the
        // PURCHASED state, so pending ones wait until a later update or query reports them as
        // purchased.
        billingClient = BillingClient.newBuilder(mContext).setListener(purchaseUpdateListener)
                .enablePendingPurchases().build();
        this.startConnection();
    }


    public void setOnBillingSetupFinishedRunner(Runnable andThen)
    {
        mOnBillingSetupFinished = andThen;
    }

    public void setOnSkuDetailsResponseRunner(Runnable andThen)
    {
        mOnSkuDetailsResponseRunner = andThen;
    }

    public void setOnPurchasesAvailableRunner(Runnable andThen)
    {
        mOnPurchasesAvailableRunner = andThen;
    }

    public List<SkuDetails> getSkuDetails()
    {
        return mSkuDetailsList;
    }

    /**
     * Each attempt raises the counter first. If the connection fails to set up, nothing is
     * queried. Only a successful setup continues the chain into queryProducts.
     */
    private void startConnection()
    {
        mConnectionTries++;
        billingClient.startConnection(new BillingClientStateListener()
            {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult)
                {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        // The setup runner is posted rather than run directly, so it executes on
                        // the main looper whatever thread delivers this callback.
                        if (PurchasesController.this.mOnBillingSetupFinished != null)
                        {
                            PurchasesController.this.mainHandler
                                    .post(PurchasesController.this.mOnBillingSetupFinished);
                        }
                        queryProducts();
                    }
                }

                @Override
                public void onBillingServiceDisconnected()
                {
                    // Trace of the limit: the first attempt makes the count 1, and disconnects at
                    // counts 1 to 4 schedule another attempt. A disconnect at count 5 shows the
                    // failure toast instead, so at most five attempts are made in all.
                    if (mConnectionTries < 5)
                    {
                        Toast.makeText(mContext, mContext.getResources()
                                                                         .getString(R.string.purchase_retry_connection),
                                       Toast.LENGTH_LONG).show();
                        // The no-argument Handler binds to the looper of the thread running this
                        // callback, and the retry runs 1500 ms later.
                        new Handler().postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                startConnection();
                            }
                        }, 1500);
                    }
                    else
                    {
                        Toast.makeText(mContext, mContext.getResources()
                                                                         .getString(R.string.purchase_failed_connection),
                                       Toast.LENGTH_LONG).show();
                    }
                }
            });
    }


    /**
     * Queries details for every SKU in mSkuList as in-app products. The response is stored
     * whatever its result code, and the purchase query always follows the SKU runner.
     */
    private void queryProducts()
    {
        List<String> skuList = getAvailableSKUs();
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(builder.build(),
                                           new SkuDetailsResponseListener()
                                           {
                                               @Override
                                               public void onSkuDetailsResponse(BillingResult billingResult,
                                                                                List<SkuDetails> skuDetailsList)
                                               {
                                                   // The list may be null or partial when the result
                                                   // code is not OK. Callers of getSkuDetails must
                                                   // handle that.
                                                   mSkuDetailsList = skuDetailsList;
                                                   if (PurchasesController.this.mOnSkuDetailsResponseRunner != null)
                                                   {
                                                       PurchasesController.this.mainHandler.post(
                                                               PurchasesController.this.mOnSkuDetailsResponseRunner);
                                                   }
                                                   queryPurchases();
                                               }
                                           }

                                          );

    }

    /**
     * Uses the client's synchronous, cached purchase query. Every purchase returned is redeemed
     * again on each call, so redeem has to tolerate repeats.
     */
    public void queryPurchases()
    {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        // A null list means the query failed. The cached list is then kept and no runner is
        // posted.
        if (result.getPurchasesList() != null)
        {
            mPurchasesList = result.getPurchasesList();
            for (Purchase p : mPurchasesList)
            {
                handlePurchase(p);
            }
            if (mOnPurchasesAvailableRunner != null)
            {
                mainHandler.post(mOnPurchasesAvailableRunner);
            }
        }
    }

    /**
     * Only PURCHASED items are granted. An unacknowledged one is acknowledged first, and redeem
     * runs when the acknowledgement response arrives, whatever result that response carries.
     */
    void handlePurchase(final Purchase purchase)
    {

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            if (!purchase.isAcknowledged())
            {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                                 .setPurchaseToken(purchase.getPurchaseToken())
                                                 .build();
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener()
                {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                    {
                        redeem(purchase.getSku());
                    }
                };
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                                  acknowledgePurchaseResponseListener);

            }
            else
            {
                redeem(purchase.getSku());

            }
        }

    }

    /**
     * mContext must be an Activity, or the cast throws. The purchase query right after launch
     * returns whatever the client already has cached; the flow's own outcome arrives through
     * purchaseUpdateListener.
     */
    public void startPurchase(SkuDetails skuDetails)
    {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                        .setSkuDetails(skuDetails)
                                                        .build();
        billingClient.launchBillingFlow((Activity) mContext, flowParams);
        queryPurchases();
    }

    public List<String> getAvailableSKUs()
    {
        return mSkuList;
    }

    private void removeAds()
    {
        mEditor.putBoolean("remove_advertisements", true);
        mEditor.commit();
    }


    public Boolean noAdsPurchased()
    {
        return mSharedPreferences.getBoolean("remove_advertisements", false);
    }

    public Boolean hideUnpurchasedItemPacks()
    {
        return mSharedPreferences.getBoolean("hide_itempacks", false);
    }

    /**
     * Adds to the stored count, which is 2 when nothing is stored, and commits immediately.
     */
    private void addSaveSlots(int i)
    {
        int current = mSharedPreferences.getInt("number_saveslots", 2);
        mEditor.putInt("number_saveslots", (current + i));
        mEditor.commit();

    }

    /*
         * Request [String:SKU remove_advertisements, save_extension_one or itempack_*]
         */
    public Drawable getImageforSKU(String s)
    {
        if (SKUIsAnItempack(s))
        {
            // Drops the 9-character itempack_ prefix, for example itempack_halloween becomes
            // halloween.
            return getImageforPack(s.substring(9));
        }
        switch (s)
        {
            case "remove_advertisements":
                return ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.no_ad, null);
            case "save_extension_one":
                return ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.dubble_owo,
                                                   null);
            default:
                return null;
        }
    }


    private Drawable getImageforPack(String name)
    {
        switch (name)
        {
            case "halloween":
                return ResourcesCompat.getDrawable(mContext.getResources(),
                                                   R.drawable.halloweenpromo, null);
            default:
                return null;
        }
    }

    /**
     * Request [String:SKU remove_advertisements, save_extension_one or itempack_*]
     */
    public void redeem(String sku)
    {
        if (SKUIsAnItempack(sku))
        {
            // itempack_halloween stores itempack_purchased_halloween as true, which is the key
            // isPackAvailable reads.
            enableItemPack(sku.substring(9));
        }
        else
        {
            switch (sku)
            {
                case "remove_advertisements":
                    removeAds();
                    break;
                case "save_extension_one":
                    // Adds slots only while the count is still at its default of 2, so the first
                    // redeem gives 4 and every repeated redeem from later purchase queries changes
                    // nothing.
                    if (getSaveSlotNum() == 2)
                    {
                        addSaveSlots(2);
                    }
                    break;
            }
        }
    }

    private void enableItemPack(String suffix)
    {
        mEditor.putBoolean("itempack_purchased_" + suffix, true);
        mEditor.commit();
    }

    public int getSaveSlotNum()
    {
        return mSharedPreferences.getInt("number_saveslots", 2);
    }


    /**
     * Returns true for null or empty identifiers. Otherwise it returns true only if that pack has
     * been redeemed, with false as the default for unknown packs.
     */
    public boolean isPackAvailable(String packidentifier)
    {
        if (packidentifier == null || packidentifier.equals(""))
        {
            return true; //core items are always available
        }

        boolean bvar = mSharedPreferences.getBoolean("itempack_purchased_" + packidentifier, false);
            if (bvar)
            {
                return true;
            }
        return false;
    }

    public List<Purchase> getPurchases()
    {
        return mPurchasesList;
    }

    /**
     * Takes a bare pack name such as halloween, unlike getPreviewforPack, which expects the full
     * prefixed SKU.
     */
    public Drawable getIconforPack(String packIdentifier)
    {
        switch (packIdentifier)
        {
            case "halloween":
                return ResourcesCompat.getDrawable(mContext.getResources(),
                                                   R.drawable.itempack_halloween, null);
            default:
                return null;
        }
    }

    public boolean SKUIsAnItempack(String sku)
    {
        // Every SKU that goes through redeem and the image methods is checked here first, so a
        // null SKU throws at this call.
        return sku.startsWith("itempack_");
    }

    public Drawable getPreviewforPack(String sku)
    {
        // Assumes the SKU carries the prefix. A string shorter than 9 characters throws, and any
        // other 9 characters are cut off the same way.
        String packIdentifier = sku.substring(9); //cut off itempack_ prefix
        switch (packIdentifier)
        {
            case "halloween":
                return ResourcesCompat.getDrawable(mContext.getResources(),
                                                   R.drawable.halloween_pack_overview, null);
        }
        return null;
    }

}
