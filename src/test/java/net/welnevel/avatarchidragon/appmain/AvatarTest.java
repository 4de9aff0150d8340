/*
 * Robolectric tests of the Avatar model used without any activity: parsing the layers against the
 * index stored in base.zip, leaving out item packs, round trips of the save string, randomizing,
 * the per-layer limits on drawn items, colour inheritance, and the pixel recolouring in
 * Colorable.replaceColor. Every avatar is built through one helper that applies pack hiding before
 * parseLayers, the same order as in AvatarCreatorActivity.onCreate.
 */
package net.welnevel.avatarchidragon.appmain;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * hideUnpurchasedItemPacks must come before parseLayers, so the hidden items are never parsed.
     */
    private Avatar avatar(boolean hidePacks) {
        Avatar avatar = new Avatar(mContext.getResources(), mContext, new PurchasesController(mContext));
        if (hidePacks) avatar.hideUnpurchasedItemPacks();
        avatar.parseLayers();
        return avatar;
    }

    /**
     * Scans every pixel for an exact ARGB match.
     */
    private static boolean contains(Bitmap bitmap, int colour) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == colour) return true;
            }
        }
        return false;
    }

    @Test
    public void parsesTheItemsOfTheIndexAndDecodesTheirPictures() throws Exception {
        Avatar avatar = avatar(false);

        Layerdata.FileIndex index;
        // The index is the "meta" entry of base.zip in the files directory, read with
        // Layerdata.FileIndex.parseFrom.
        try (ZipFile zip = new ZipFile(new File(mContext.getFilesDir(), "base.zip"))) {
            index = Layerdata.FileIndex.parseFrom(zip.getInputStream(zip.getEntry("meta")));
        }
        int count = 0;
        for (Layerdata.Layer meta : index.getBases(0).getLayersList()) {
            Layer layer = avatar.getLayerbyName(meta.getName());
            // Each layer except base has one item more than its metadata lists, the item 0 that
            // clears the layer in other tests.
            int invisible = meta.getName().equals("base") ? 0 : 1;
            assertEquals(meta.getName(), meta.getItemsCount() + invisible, (int) layer.size());
            count += meta.getItemsCount();
        }
        assertEquals(avatar.getLayers().size(), index.getBases(0).getLayersCount());
        // getItemCount counts only indexed items, not those extra ones.
        assertEquals(count, avatar.getItemCount());

        for (Layer layer : avatar.getLayers()) {
            for (LayerItem item : layer.getItemList()) {
                Bitmap bitmap = item.getBitmap();
                assertNotNull(item.name, bitmap);
                // Invisible and fullscreen items are skipped; every other picture must contain its
                // default base colour, the colour that recolouring replaces.
                if (!item.isInvisible() && !item.isFullscreen) {
                    assertTrue(item.name, contains(bitmap, item.mDefaultBaseColor));
                }
            }
        }
        assertEquals("halloween", avatar.mItemsByName.get("hat_witch").getPack());
    }

    @Test
    public void packItemsAreLeftOutWhenHiddenUnlessBought() {
        for (Layer layer : avatar(true).getLayers()) {
            for (LayerItem item : layer.getItemList()) assertFalse(item.name, item.hasPack());
        }
        // Once the pack is redeemed, a newly parsed avatar includes its items even with packs
        // hidden.
        new PurchasesController(mContext).redeem("itempack_halloween");
        assertTrue(avatar(true).mItemsByName.get("hat_witch").hasPack());
    }

    @Test
    public void saveStringLoadsBackToTheSameItemsAndColours() {
        Avatar avatar = avatar(false);
        avatar.randomize();
        avatar.setBaseColor(0xFF112233);
        Layer hats = avatar.getLayerbyName("hats");
        // Hats are cleared first so exactly hats 1 and 2 are worn, in that order.
        hats.resetDrawItems();
        avatar.setDrawItemforLayer(hats, hats.getItemList().get(1));
        avatar.setDrawItemforLayer(hats, hats.getItemList().get(2));
        hats.getItemList().get(2).setAccentColor(0xFF445566);
        String saved = avatar.getAvatarSaveString();

        Avatar loaded = avatar(false);
        loaded.loadFromString(saved);
        // Reloading and saving again must give the identical string.
        assertEquals(saved, loaded.getAvatarSaveString());
        assertEquals(0xFF112233, loaded.getBaseColor());
        // getLast is hat 2, the item added last, which carries the accent set above.
        assertEquals(0xFF445566, loaded.getLayerbyName("hats").getItemsToDraw().getLast().getAccentColor());
    }

    @Test
    public void randomizeNeverPicksAPackItem() {
        Avatar avatar = avatar(false);
        // randomize is random, so thirty rounds are tried, each from a cleared avatar.
        for (int i = 0; i < 30; i++) {
            avatar.clearCurrent();
            avatar.randomize();
            for (Layer layer : avatar.getLayers()) {
                for (LayerItem item : layer.getItemsToDraw()) assertFalse(item.name, item.hasPack());
            }
        }
    }

    @Test
    public void layerDrawsUpToItsLimitAndTogglesItems() {
        Avatar avatar = avatar(false);
        Layer eyes = avatar.getLayerbyName("eyes");
        Layer marks = avatar.getLayerbyName("marks");
        LayerItem round = eyes.getItemList().get(1), slit = eyes.getItemList().get(2);

        // Eyes draws one item: slit replaces round, clicking slit again removes it, and the active
        // item falls back to item 0.
        eyes.addActiveItem(round);
        eyes.addActiveItem(slit);
        assertEquals(1, eyes.getItemsToDraw().size());
        assertSame(slit, eyes.getActiveItem());
        eyes.addActiveItem(slit);
        assertTrue(eyes.getItemsToDraw().isEmpty());
        assertSame(eyes.getItemList().get(0), eyes.getActiveItem());

        // Marks can draw all its items from 1 to size - 1 at once; item 0 clears them all and
        // becomes active.
        for (LayerItem item : marks.getItemList().subList(1, marks.size())) marks.addActiveItem(item);
        assertEquals(marks.size() - 1, marks.getItemsToDraw().size());
        marks.addActiveItem(marks.getItemList().get(0));
        assertTrue(marks.getItemsToDraw().isEmpty());
        assertTrue(marks.isItemActive(marks.getItemList().get(0)));
        // An item from another layer is not added to eyes.
        eyes.addActiveItem(avatar.getLayerbyName("hats").getItemList().get(1));
        assertTrue(eyes.getItemsToDraw().isEmpty());
    }

    @Test
    public void coloursAreInheritedFromLayerAndAvatarAndCleared() {
        Avatar avatar = avatar(false);
        Layer hats = avatar.getLayerbyName("hats");
        LayerItem hat = hats.getItemList().get(1);
        // Colours resolve from the item, then its layer, then the avatar, then the display
        // defaults.
        assertEquals(Colorable.mDefaultDisplayBaseColor, hat.getBaseColor());
        assertEquals(Colorable.mDefaultDisplayAccentColor, hat.getAccentColor());

        avatar.setBaseColor(0xFF101010);
        assertEquals(0xFF101010, hat.getBaseColor());
        hats.setBaseColor(0xFF202020);
        assertEquals(0xFF202020, hat.getBaseColor());
        hat.setBaseColor(0xFF303030);
        hat.setAccentColor(0xFF404040);
        assertEquals(0xFF303030, hat.getBaseColor());
        assertEquals(0xFF404040, hat.getAccentColor());

        // Clearing the base colour falls back to the layer's and leaves the item's own accent.
        hat.clearBaseColor();
        assertEquals(0xFF202020, hat.getBaseColor());
        assertEquals(0xFF404040, hat.getAccentColor());
        // An item colour equal to the avatar's counts as inherited, so a later layer colour shows
        // through.
        hat.setAccentColor(avatar.getAccentColor());
        hats.setAccentColor(0xFF505050);
        assertEquals("a colour equal to the parent's is inherited", 0xFF505050, hat.getAccentColor());
    }

    @Test
    public void replaceColorSwapsDefaultColoursAndKeepsShadesAndOthers() {
        int shade = 0xFF800000;
        Bitmap src = Bitmap.createBitmap(7, 1, Bitmap.Config.ARGB_8888);
        // Pixels: the old base and accent colours, a darker shade of the base, transparent, a
        // pixel already in the new base colour, and two half-transparent edges.
        src.setPixels(new int[] {0xFFFF0000, 0xFF00FF00, shade, 0, 0xFF0000FF, 0x80F00000, 0x4000F000}, 0, 7, 0, 0, 7, 1);

        // Red becomes blue and green becomes yellow; 0xFF800000 has hue 0 and value 0.5, so it
        // must turn to hue 240 with value 0.5.
        Bitmap out = Colorable.replaceColor(src, 0xFFFF0000, 0xFF0000FF, 0xFF00FF00, 0xFFFFFF00);
        assertEquals(0xFF0000FF, out.getPixel(0, 0));
        assertEquals(0xFFFFFF00, out.getPixel(1, 0));
        float[] hsv = new float[3];
        Color.colorToHSV(out.getPixel(2, 0), hsv);
        assertEquals("a shade of the base colour takes the new hue", 240f, hsv[0], 1f);
        assertEquals("and keeps its darkness", 0.5f, hsv[2], 0.01f);
        assertEquals(0, out.getPixel(3, 0));
        assertEquals(0xFF0000FF, out.getPixel(4, 0));
        assertEquals("a half-transparent edge keeps its alpha", 0x80, Color.alpha(out.getPixel(5, 0)));
        assertEquals(0x40, Color.alpha(out.getPixel(6, 0)));

        // With the extra true argument the shade pixel is left unchanged.
        assertEquals(shade, Colorable.replaceColor(src, 0xFFFF0000, 0xFF0000FF, 0xFF00FF00, 0xFFFFFF00, true).getPixel(2, 0));
    }
}
