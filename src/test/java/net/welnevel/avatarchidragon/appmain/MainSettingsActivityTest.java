/*
 * Walks the settings screen with one save-slot purchase recorded before launch. It turns on hiding
 * of item packs and sees the creator list no pack items, saves slot 0 by pausing the creator, and
 * checks that feedback goes through a chooser. The reset runs only on the fourth click: it deletes
 * the saved slot and the stored preference, leaves the purchase redeemed again and finishes the
 * screen.
 */
package net.welnevel.avatarchidragon.appmain;

import static net.welnevel.avatarchidragon.appmain.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsActivityTest {

    @Test
    public void settingsHidePacksSendFeedbackAndResetEverything() {
        // Recorded before launch so the first billing query already lists it, and this purchase is
        // what makes the slot count 4 at the end (2 base slots plus 2).
        BillingClient.recordPurchase(RuntimeEnvironment.getApplication(), "save_extension_one");
        MainActivity main = launch().get();
        main.findViewById(R.id.settingsbutton).performClick();
        MainSettingsActivity settings = follow(main, MainSettingsActivity.class).get();
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.mainsettings);
        assertEquals(4, fragment.getPreferenceScreen().getPreferenceCount());
        assertTrue(((SwitchPreferenceCompat) fragment.findPreference("aa_colorpicker")).isChecked());
        SwitchPreferenceCompat hidePacks = fragment.findPreference("hide_itempacks");
        assertFalse(hidePacks.isChecked());
        // Clicking a switch preference flips it and stores the key in the default preferences,
        // where it stays until the reset removes it.
        hidePacks.performClick();

        main.findViewById(R.id.avatarMakerButton).performClick();
        ActivityController<AvatarCreatorActivity> creator = follow(main, AvatarCreatorActivity.class);
        for (Layer layer : avatar(creator.get()).getLayers()) {
            for (LayerItem item : layer.getItemList()) assertFalse(item.name, item.hasPack());
        }
        // Pausing the creator writes the avatar to slot 0, which gives the reset a file to delete.
        creator.pause();
        File slot = new File(main.getFilesDir(), "avatarSaveSlot0.png");
        assertTrue(slot.exists());

        fragment.findPreference("feedback").performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"feedback@appmaker.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Preference reset = fragment.findPreference("reset_settings");
        // The first three clicks only count. For i = 0, 1 and 2 the toast reads the reset text
        // followed by 0/3, 1/3 and 2/3, and nothing is deleted yet.
        for (int i = 0; i < 3; i++) {
            reset.performClick();
            assertEquals(settings.getString(R.string.settings_reset_toast) + " " + i + "/3", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(slot.exists());
        reset.performClick();
        // Runs the queued main-thread work so the reset's effects are in place before the checks
        // below.
        idle();
        assertEquals(settings.getString(R.string.settings_reset_toast_successful), ShadowToast.getTextOfLatestToast());
        assertFalse(slot.exists());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).contains("hide_itempacks"));
        assertEquals("billing restarted and redeemed again", 4, new PurchasesController(settings).getSaveSlotNum());
        assertTrue(settings.isFinishing());
    }
}
