/*
 * Lists purchasable items from a PurchasesController. setupGPlay registers three callbacks before
 * startGPlay: setup finished hides the no-connection view, SKU details add one row per item, and
 * available purchases disable each owned item's buy button. mSKUViews maps a SKU id to its row and
 * is shared by these callbacks, so a purchase's row must already exist when the purchases callback
 * looks it up. Each row's tag holds its SkuDetails, which buySKU reads back. A full-screen pack
 * preview hides the coordinator until back is pressed.
 */
package net.welnevel.avatarchidragon.appmain;

import android.content.Context;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.appbar.CollapsingToolbarLayout;

public class PurchaseScreen extends AppCompatActivity {

    private PurchasesController mPs;
    /**
     * Keys are SKU id strings and values are the inflated row views; filled only by
     * addPurchaseRow.
     */
    private ArrayMap<String, View> mSKUViews;
    ImageView mFullScreenImg;
    CoordinatorLayout mPurchaseCoordinator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_screen);
        setSupportActionBar(findViewById(R.id.toolbar));

        CollapsingToolbarLayout appBarLayout = findViewById(R.id.toolbar_layout);

        appBarLayout.setTitle(getTitle());
        mSKUViews = new ArrayMap<>();
        mPs = new PurchasesController(this);

        mFullScreenImg = findViewById(R.id.full_screen_container);

        mPurchaseCoordinator = findViewById(R.id.purchasecoordinator);
        // Called last because the callbacks use mSKUViews and the views looked up above.
        setupGPlay();
    }

    private void setupGPlay() {
        mPs.setOnBillingSetupFinishedRunner(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.NoConnection).setVisibility(View.GONE);
            }
        });

        mPs.setOnSkuDetailsResponseRunner(new Runnable() {
            @Override
            public void run() {
                // Adds one row per SkuDetails the controller returns.
                for (final SkuDetails sku : mPs.getSkuDetails()) {
                    addPurchaseRow(sku);
                }
            }
        });

        mPs.setOnPurchasesAvailableRunner(new Runnable() {
            @Override
            public void run() {
                for (Purchase p : mPs.getPurchases()) {
                    // The row is found through the purchase's SKU id, the same key addPurchaseRow
                    // used.
                    final View viewForPurchase = mSKUViews.get(p.getSku());
                    ImageButton button = viewForPurchase.findViewById(R.id.purchasedetail_buyButton);
                    button.setEnabled(false);
                    button.setImageResource(R.drawable.button_check);
                }
            }
        });

        mPs.startGPlay();

    }


    private void addPurchaseRow(final SkuDetails sku) {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout content = findViewById(R.id.purchaseList);

        // The row is inflated with no parent and attached to purchaseList at the end of this
        // method.
        LinearLayout detailView = (LinearLayout) inflater.inflate(R.layout.purchase_detailview, null);
        // The tag carries the SkuDetails so buySKU can recover the item from the clicked button's
        // ancestor.
        detailView.setTag(sku);
        // Registered in the map before updateSKUViewInfo, which looks the row up there rather than
        // taking it as an argument.
        mSKUViews.put(sku.getSku(), detailView);
        updateSKUViewInfo(sku);

        ((ImageView) detailView.findViewById(R.id.purchasedetail_leftImage)).setImageDrawable(mPs.getImageforSKU(sku.getSku()));
        // Only item packs get a preview handler on their info button.
        if (mPs.SKUIsAnItempack(sku.getSku())) {
            detailView.findViewById(R.id.purchasedetail_infoButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mFullScreenImg.setImageDrawable(mPs.getPreviewforPack(sku.getSku()));
                    mFullScreenImg.setVisibility(View.VISIBLE);
                    mPurchaseCoordinator.setVisibility(View.GONE);
                }
            });
        }

        content.addView(detailView);

    }

    void updateSKUViewInfo(SkuDetails sku) {
        View v = mSKUViews.get(sku.getSku());

        // The greedy regex removes everything from the first "(" to the last ")". For example,
        // "Pack A (x) more (y)" becomes "Pack A ", trailing space included.
        String title = sku.getTitle().replaceAll("\\(.*\\)", "");
        ((TextView) v.findViewById(R.id.purchasedetail_rightText1)).setText(title);

        ((TextView) v.findViewById(R.id.purchasedetail_rightText2)).setText(sku.getPrice());

        ((TextView) v.findViewById(R.id.purchasedetail_leftText)).setText(sku.getDescription());
    }


    /**
     * Swaps a row between its image and its description. If the clicked view's parent has no image
     * view, the search moves to the view three levels up instead.
     */
    public void toggleInfoText(View view) {
        ImageView leftImage = ((View) view.getParent()).findViewById(R.id.purchasedetail_leftImage);
        TextView leftText = ((View) view.getParent()).findViewById(R.id.purchasedetail_leftText);

        if (leftImage == null) {
            leftImage = ((View) view.getParent().getParent().getParent()).findViewById(R.id.purchasedetail_leftImage);
            leftText = ((View) view.getParent().getParent().getParent()).findViewById(R.id.purchasedetail_leftText);
        }


        // INVISIBLE rather than GONE keeps both views' space, so the row size stays the same when
        // toggled.
        if (leftImage.getVisibility() == View.VISIBLE) {
            leftImage.setVisibility(View.INVISIBLE);
            leftText.setVisibility(View.VISIBLE);
        } else {
            leftImage.setVisibility(View.VISIBLE);
            leftText.setVisibility(View.INVISIBLE);
        }
    }


    public void buySKU(View view) {
        // The cast depends on the buy button sitting exactly four levels below the tagged row
        // root; changing the row layout's nesting breaks this lookup.
        final SkuDetails sku = (SkuDetails) ((View) view.getParent().getParent().getParent().getParent()).getTag();
        mPs.startPurchase(sku);
    }

    private void hideFullScreenImg() {
        mFullScreenImg.setImageDrawable(null);
        mFullScreenImg.setVisibility(View.GONE);
        mPurchaseCoordinator.setVisibility(View.VISIBLE);
    }


    @Override
    public void onBackPressed() {
        if (mFullScreenImg.getVisibility() == View.VISIBLE) {
            hideFullScreenImg();
        } else {
            super.onBackPressed();
        }
    }
}
