/*
 * Checks what a started controller redeems from the purchases the billing client lists. With none
 * it gives 2 save slots, no pack except the empty core one, and details for 3 SKUs. With all three
 * recorded it gives no ads, 4 slots and the halloween pack.
 */
package net.welnevel.avatarchidragon.appmain;

import static net.welnevel.avatarchidragon.appmain.Screens.idle;
import static org.junit.Assert.*;

import android.content.Context;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchasesControllerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private PurchasesController started() {
        PurchasesController ps = new PurchasesController(mContext);
        ps.startGPlay();
        // startGPlay delivers its results through callbacks, and idle runs any of them posted to
        // the main looper before the checks.
        idle();
        return ps;
    }

    @Test
    public void nothingIsRedeemedWithoutAPurchase() {
        PurchasesController ps = started();
        assertFalse(ps.noAdsPurchased());
        assertEquals(2, ps.getSaveSlotNum());
        assertFalse(ps.isPackAvailable("halloween"));
        assertTrue("core items need no pack", ps.isPackAvailable(""));
        assertEquals(3, ps.getSkuDetails().size());
    }

    @Test
    public void recordedPurchasesAreRedeemedAndSlotsAddedOnce() {
        for (String sku : new String[] {"remove_advertisements", "save_extension_one", "itempack_halloween"}) {
            BillingClient.recordPurchase(mContext, sku);
        }
        PurchasesController ps = started();
        assertTrue(ps.noAdsPurchased());
        assertEquals(4, ps.getSaveSlotNum());
        assertTrue(ps.isPackAvailable("halloween"));

        // A second start and an explicit redeem of the same save extension still leave 4 slots,
        // not 6, so slots are added only once per purchase.
        started();
        ps.redeem("save_extension_one");
        assertEquals(4, ps.getSaveSlotNum());
    }
}
