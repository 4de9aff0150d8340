/*
 * Opens the purchase screen from the main screen and checks the rows built from the billing
 * client's SKU details. It also checks the info toggle, the pack preview and a buy that the
 * billing flow cancels. A second test checks that a purchase recorded before opening disables that
 * row's buy button and turns on the no-ads state.
 */
package net.welnevel.avatarchidragon.appmain;

import static net.welnevel.avatarchidragon.appmain.Screens.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScreenTest {

    private PurchaseScreen open() {
        MainActivity main = launch().get();
        main.findViewById(R.id.purchasebutton).performClick();
        return follow(main, PurchaseScreen.class).get();
    }

    private static View row(PurchaseScreen screen, int i) {
        return ((LinearLayout) screen.findViewById(R.id.purchaseList)).getChildAt(i);
    }

    @Test
    public void listsTheSkusTogglesInfoShowsPackPreviewAndBuysNothing() {
        PurchaseScreen screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.NoConnection).getVisibility());
        LinearLayout list = screen.findViewById(R.id.purchaseList);
        // There is one row per SKU, in the order of skus. The billing client returns each SKU as
        // both its title and its description and "-" as its price, and the three text checks below
        // rely on that.
        assertEquals(3, list.getChildCount());
        String[] skus = {"remove_advertisements", "save_extension_one", "itempack_halloween"};
        for (int i = 0; i < 3; i++) {
            View row = row(screen, i);
            assertEquals(skus[i], ((TextView) row.findViewById(R.id.purchasedetail_rightText1)).getText().toString());
            assertEquals("-", ((TextView) row.findViewById(R.id.purchasedetail_rightText2)).getText().toString());
            assertEquals(skus[i], ((TextView) row.findViewById(R.id.purchasedetail_leftText)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.purchasedetail_leftImage)).getDrawable());
        }

        View info = row(screen, 0).findViewById(R.id.purchasedetail_infoButton);
        // The info button swaps the row's image for its text, and clicking the text swaps the
        // image back.
        info.performClick();
        assertEquals(View.INVISIBLE, row(screen, 0).findViewById(R.id.purchasedetail_leftImage).getVisibility());
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.purchasedetail_leftText).getVisibility());
        row(screen, 0).findViewById(R.id.purchasedetail_leftText).performClick();
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.purchasedetail_leftImage).getVisibility());

        // Row 2 is the halloween pack, whose info button opens a full-screen preview instead. The
        // first back press only closes the preview and keeps the screen open.
        row(screen, 2).findViewById(R.id.purchasedetail_infoButton).performClick();
        ImageView preview = screen.findViewById(R.id.full_screen_container);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertNotNull(preview.getDrawable());
        screen.onBackPressed();
        assertEquals(View.GONE, preview.getVisibility());
        assertFalse(screen.isFinishing());

        row(screen, 0).findViewById(R.id.purchasedetail_buyButton).performClick();
        // The billing flow reports USER_CANCELED with no purchases. After the queued work runs,
        // nothing is owned and the buy button stays enabled.
        idle();
        assertFalse(new PurchasesController(screen).noAdsPurchased());
        assertTrue(row(screen, 0).findViewById(R.id.purchasedetail_buyButton).isEnabled());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRecordedPurchaseShowsItsCheckAndIsRedeemed() {
        // The purchase is recorded as not yet acknowledged, and opening the screen must redeem it,
        // as the noAdsPurchased check at the end confirms.
        BillingClient.recordPurchase(RuntimeEnvironment.getApplication(), "remove_advertisements");
        PurchaseScreen screen = open();
        assertFalse(row(screen, 0).findViewById(R.id.purchasedetail_buyButton).isEnabled());
        assertTrue(row(screen, 1).findViewById(R.id.purchasedetail_buyButton).isEnabled());
        assertTrue(new PurchasesController(screen).noAdsPurchased());
    }
}
