/*
 * Robolectric tests that drive the creator screen through its buttons, item list, avatar view and
 * dialogs, then check the avatar model behind it: which items are drawn, their colours, the save
 * slots and the purchase screen. Each test opens the creator through the statically imported
 * Screens helpers, passing the id of the main-screen button that starts it. The private helpers
 * turn item lists into names, scan view bitmaps for an exact colour, and open and operate the
 * colour and slot dialogs. Purchases are recorded through BillingClient.recordPurchase and earlier
 * colours through the default shared preferences, each before the creator is opened.
 */
package net.welnevel.avatarchidragon.appmain;

import static net.welnevel.avatarchidragon.appmain.Screens.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.skydoves.colorpickerview.ColorPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AvatarCreatorActivityTest {

    /**
     * Returns only the activity; tests that must pause or resume the creator keep the
     * ActivityController from startCreator instead.
     */
    private AvatarCreatorActivity openCreator(int button) {
        return startCreator(button).get();
    }

    /**
     * Item names make failure messages readable, and a List<String> comparison also checks that
     * the order matches.
     */
    private static List<String> names(List<LayerItem> items) {
        List<String> names = new ArrayList<>();
        for (LayerItem item : items) names.add(item.name);
        return names;
    }

    /**
     * Only an exact ARGB match counts, so a shaded or blended pixel of that colour is not found;
     * the view's drawable must be a BitmapDrawable or the cast throws.
     */
    private static boolean shows(ImageView view, int colour) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int p : pixels) if (p == colour) return true;
        return false;
    }

    @Test
    public void newRandomCharacterWearsItemsButNoPackItems() {
        AvatarCreatorActivity creator = openCreator(R.id.newbutton);

        List<LayerItem> drawn = drawn(creator);
        // The drawn names serve as the message, so a failure shows what the random character was
        // wearing.
        assertTrue(names(drawn).toString(), drawn.size() > 2);
        for (LayerItem item : drawn) assertFalse(item.name, item.hasPack());
    }

    @Test
    public void changedCharacterIsShownAndComesBackWhenContinued() {
        ActivityController<MainActivity> main = launch();
        main.get().findViewById(R.id.newbutton).performClick();
        // The main screen is paused and stopped before the creator it started is followed, as
        // happens when a new screen covers it.
        main.pause().stop();
        ActivityController<AvatarCreatorActivity> creator = follow(main.get(), AvatarCreatorActivity.class);
        pickLayer(creator.get(), "hats");
        clickItem(creator.get(), 1);
        avatar(creator.get()).setBaseColor(0xFF2244AA);
        // The save string and the drawn names are taken before the creator is torn down; pausing
        // it runs onPause, which renders the image and saves slot 0.
        String saved = avatar(creator.get()).getAvatarSaveString();
        List<String> drawn = names(drawn(creator.get()));
        creator.pause().stop().destroy();

        main.restart().resume();
        // Lets queued work finish so the restarted main screen has read slot 0 before its button
        // and image are checked.
        idle();
        Button continueButton = main.get().findViewById(R.id.continuebutton);
        assertEquals("continue", continueButton.getText().toString());
        Bitmap shown = ((BitmapDrawable) ((ImageView) main.get().findViewById(R.id.avatarMakerButton)).getDrawable()).getBitmap();
        // The main screen's image must equal the slot 0 file written by the creator's onPause.
        assertTrue(shown.sameAs(BitmapFactory.decodeFile(main.get().getFilesDir() + "/avatarSaveSlot0.png")));

        continueButton.performClick();
        AvatarCreatorActivity continued = follow(main.get(), AvatarCreatorActivity.class).get();
        // Continuing must restore the same save string and the same drawn items in the same order.
        assertEquals(saved, avatar(continued).getAvatarSaveString());
        assertEquals(drawn, names(drawn(continued)));
    }

    @Test
    public void layerItemsGoOnAndOffAndPackItemsOpenThePurchaseScreen() {
        ActivityController<AvatarCreatorActivity> controller = startCreator(R.id.avatarMakerButton);
        AvatarCreatorActivity creator = controller.get();
        Layer clothing = pickLayer(creator, "clothing");
        List<LayerItem> items = clothing.getItemList();

        // Clothing takes more than one item, so items 1 and 2 are drawn together; subList(1, 3)
        // holds exactly those two.
        clickItem(creator, 1);
        clickItem(creator, 2);
        assertTrue(drawn(creator).containsAll(items.subList(1, 3)));
        // Clicking a worn item again takes it off and leaves the other one on.
        clickItem(creator, 1);
        assertFalse(drawn(creator).contains(items.get(1)));
        assertTrue(drawn(creator).contains(items.get(2)));
        // Item 0 clears the whole layer rather than being worn.
        clickItem(creator, 0);
        assertTrue(clothing.getItemsToDraw().isEmpty());
        for (LayerItem item : items) assertFalse(drawn(creator).contains(item));

        // The last clothing item belongs to the halloween pack and, while locked, its button is
        // drawn at 0.4 alpha.
        int pack = items.size() - 1;
        assertEquals("halloween", items.get(pack).getPack());
        assertEquals(0.4f, itemButton(creator, pack).getAlpha(), 0.001f);
        // A locked item is not put on; the click opens the purchase screen instead, which the
        // follow below picks up.
        clickItem(creator, pack);
        assertFalse(drawn(creator).contains(items.get(pack)));
        // The creator is paused before the purchase screen takes over, matching the real order of
        // lifecycle calls.
        controller.pause();
        // The purchase is recorded while the purchase screen is open, so the creator sees it once
        // it resumes.
        BillingClient.recordPurchase(RuntimeEnvironment.getApplication(), "itempack_halloween");
        follow(creator, PurchaseScreen.class).get().onBackPressed();

        // back in the creator, the bought pack's item is open and goes on
        controller.resume();
        // onResume calls notifyDataSetChanged; the idle lets the list rebind so the item's alpha
        // is back to 1.0.
        idle();
        assertEquals(1.0f, itemButton(creator, pack).getAlpha(), 0.001f);
        clickItem(creator, pack);
        assertTrue(drawn(creator).contains(items.get(pack)));
    }

    @Test
    public void tapOnTheAvatarSelectsTheItemUnderTheFinger() {
        AvatarCreatorActivity creator = openCreator(R.id.avatarMakerButton);
        Layer hats = pickLayer(creator, "hats");
        // Hats 1 and 2 are both worn and hat 2, clicked last, is active; the test then has to find
        // hat 1 by touch alone.
        clickItem(creator, 1);
        clickItem(creator, 2);
        LayerItem hat = hats.getItemList().get(1);
        // Marks item 0 is invisible, so the click hides the colour button and moves the active
        // layer away from hats.
        pickLayer(creator, "marks");
        clickItem(creator, 0);
        assertEquals(View.INVISIBLE, creator.findViewById(R.id.colorButton).getVisibility());
        assertNotSame(hat, hats.getActiveItem());

        // The first child of avatarView is the view that prepareLayers added, holding one view per
        // drawn item.
        ViewGroup stack = (ViewGroup) ((ViewGroup) creator.findViewById(R.id.avatarView)).getChildAt(0);
        View view = hat.mView;
        // A down event at the centre of the hat's view, in the stack's coordinates, must reach the
        // avatar's item click listener.
        stack.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                view.getLeft() + view.getWidth() / 2f, view.getTop() + view.getHeight() / 2f, 0));

        assertSame(hats, adapter(creator).getActiveLayer());
        assertSame(hat, hats.getActiveItem());
        // The listener makes hats the active layer and hat 1 its active item, and shows the colour
        // button again because a hat can be coloured.
        assertEquals(View.VISIBLE, creator.findViewById(R.id.colorButton).getVisibility());
    }

    /**
     * Opens the colour dialog behind the given button, touches its first ColorPickerView at a
     * fraction of its width halfway down, and returns the dialog without confirming it; different
     * fractions give different colours.
     */
    private static AlertDialog pickColour(View button, float where) {
        button.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerView picker = views(dialog.getWindow().getDecorView(), ColorPickerView.class).get(0);
        float x = picker.getWidth() * where, y = picker.getHeight() / 2f;
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        return dialog;
    }

    @Test
    public void colourDialogRecoloursTheActiveItemAndTheAvatar() {
        AvatarCreatorActivity creator = openCreator(R.id.avatarMakerButton);
        Layer hats = pickLayer(creator, "hats");
        clickItem(creator, 1);
        LayerItem hat = hats.getItemList().get(1);
        assertEquals(View.VISIBLE, creator.findViewById(R.id.colorButton).getVisibility());

        // The active hat gets the colour picked at 0.3, and its view must then contain pixels of
        // exactly that colour.
        press(pickColour(creator.findViewById(R.id.colorButton), 0.3f), DialogInterface.BUTTON_POSITIVE);
        assertNotEquals(Colorable.mDefaultDisplayBaseColor, hat.getBaseColor());
        assertTrue(shows(hat.mView, hat.getBaseColor()));

        Avatar avatar = avatar(creator);
        LayerItem base = avatar.getLayerbyName("base").getActiveItem();
        // The avatar colour is picked at 0.7, so it differs from the hat's.
        press(pickColour(creator.findViewById(R.id.avatarColorButton), 0.7f), DialogInterface.BUTTON_POSITIVE);
        assertNotEquals(Colorable.mDefaultDisplayBaseColor, avatar.getBaseColor());
        assertNotEquals(hat.getBaseColor(), avatar.getBaseColor());
        assertTrue(shows(base.mView, avatar.getBaseColor()));
        // The hat keeps its own colour: a colour set on an item outranks the avatar's.
        assertFalse(shows(hat.mView, avatar.getBaseColor()));
    }

    @Test
    public void previousColoursApplyOnlyOnConfirmEvenAfterAClear() {
        // Earlier colours are stored under index 0 before the creator opens, so the dialog lists
        // them as the first buttons of baseButtons and accentButtons.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("PreviousBaseColor0", 0xFF123456).putInt("PreviousAccentColor0", 0xFF654321).commit();
        AvatarCreatorActivity creator = openCreator(R.id.avatarMakerButton);
        Avatar avatar = avatar(creator);
        int base = avatar.getBaseColor(), accent = avatar.getAccentColor();

        AlertDialog dialog = pickColour(creator.findViewById(R.id.avatarColorButton), 0.5f);
        ((ViewGroup) dialog.findViewById(R.id.baseButtons)).getChildAt(0).performClick();
        ((ViewGroup) dialog.findViewById(R.id.accentButtons)).getChildAt(0).performClick();
        // Picking earlier colours only stages them; cancel must leave both avatar colours as they
        // were.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("cancel keeps the colours", base, avatar.getBaseColor());
        assertEquals(accent, avatar.getAccentColor());

        dialog = pickColour(creator.findViewById(R.id.avatarColorButton), 0.5f);
        // Clearing both colours and then picking the earlier ones again must still apply them once
        // confirmed.
        dialog.findViewById(R.id.baseClearButton).performClick();
        dialog.findViewById(R.id.accentClearButton).performClick();
        ((ViewGroup) dialog.findViewById(R.id.baseButtons)).getChildAt(0).performClick();
        ((ViewGroup) dialog.findViewById(R.id.accentButtons)).getChildAt(0).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("a colour picked after clear is confirmed", 0xFF123456, avatar.getBaseColor());
        assertEquals(0xFF654321, avatar.getAccentColor());
    }

    @Test
    public void colourDialogDisablesAccentForItemsWithoutAccent() {
        AvatarCreatorActivity creator = openCreator(R.id.avatarMakerButton);
        Layer clothing = pickLayer(creator, "clothing");
        // Clothing item 2 has no accent colour, which the assertion below confirms.
        clickItem(creator, 2);
        LayerItem scarf = clothing.getItemList().get(2);
        assertFalse(scarf.containsAccentColor());

        AlertDialog dialog = pickColour(creator.findViewById(R.id.colorButton), 0.5f);
        // The accent button is dimmed to 0.1 alpha and has no listener, so the accent cannot be
        // changed.
        assertEquals(0.1f, dialog.findViewById(R.id.accentColorButton).getAlpha(), 0.001f);
        assertFalse(dialog.findViewById(R.id.accentColorButton).hasOnClickListeners());
    }

    /**
     * Clicks the save or load button and returns the dialog's ImageButtons, one for each slot; the
     * dialog's cancel is a plain Button and is not counted.
     */
    private static List<ImageButton> slots(AvatarCreatorActivity creator, int button) {
        creator.findViewById(button).performClick();
        idle();
        return views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageButton.class);
    }

    @Test
    public void savedSlotShowsItsImageAndLoadsBackAfterChanges() {
        AvatarCreatorActivity creator = openCreator(R.id.avatarMakerButton);
        Layer hats = pickLayer(creator, "hats");
        clickItem(creator, 1);
        List<ImageButton> slots = slots(creator, R.id.saveButton);
        // Without the save extension there are two slots.
        assertEquals(2, slots.size());
        // The first button is slot 1, because showSlots counts from 1, so slot 0 is left alone.
        slots.get(0).performClick();
        idle();
        assertTrue(new File(creator.getFilesDir(), "avatarSaveSlot1.png").exists());
        List<String> saved = names(drawn(creator));

        // Hat 1 comes off and hat 2 goes on, and the invisible marks item hides the colour button,
        // so the character now differs from slot 1.
        clickItem(creator, 1);
        clickItem(creator, 2);
        pickLayer(creator, "marks");
        clickItem(creator, 0);
        assertEquals(View.INVISIBLE, creator.findViewById(R.id.colorButton).getVisibility());
        assertNotEquals(saved, names(drawn(creator)));
        slots = slots(creator, R.id.loadButton);
        assertNotNull(slots.get(0).getDrawable());
        // Only slot 1 has been saved, so slot 2 has no image.
        assertNull(slots.get(1).getDrawable());
        slots.get(0).performClick();
        idle();
        assertEquals(saved, names(drawn(creator)));

        // colour acts on the loaded character, not on the hat worn before the load
        assertEquals(View.VISIBLE, creator.findViewById(R.id.colorButton).getVisibility());
        // Hat 2 was worn before the load; recolouring afterwards must leave it unchanged and
        // colour the base item made active by the load.
        LayerItem hat = hats.getItemList().get(2);
        int hatColour = hat.getBaseColor();
        press(pickColour(creator.findViewById(R.id.colorButton), 0.3f), DialogInterface.BUTTON_POSITIVE);
        assertEquals(hatColour, hat.getBaseColor());
        assertNotEquals(hatColour, avatar(creator).getLayerbyName("base").getActiveItem().getBaseColor());
    }

    @Test
    public void saveExtensionGivesFourSlots() {
        // Recording the extension before the creator opens raises the slot count to four.
        BillingClient.recordPurchase(RuntimeEnvironment.getApplication(), "save_extension_one");
        AvatarCreatorActivity creator = openCreator(R.id.avatarMakerButton);
        assertEquals(4, slots(creator, R.id.saveButton).size());
    }
}
