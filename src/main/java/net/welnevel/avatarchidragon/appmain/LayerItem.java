/*
 * Represents one selectable avatar image and its placement box. The picture comes either from a
 * bitmap given at construction or from a zip entry decrypted on demand. getDrawable tries the
 * stored bitmap first, then an optional shared LruCache entry, and only then reads and decrypts
 * the zip entry, filling the cache if one is set. Previews come from a separate zip entry when one
 * exists, otherwise from a 144-pixel scaled copy of the full image. Layer links mView while the
 * item is drawn, so update can redraw it with the current colors.
 */
package net.welnevel.avatarchidragon.appmain;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LayerItem extends Colorable {
    public String name;
    public String filename;

    public String zipfilename;
    private Resources mRes;
    /**
     * Set only by the bitmap constructor; when non-null it takes precedence over both the cache
     * and the zip.
     */
    private BitmapDrawable mBitmap;
    private LruCache<LayerItem, BitmapDrawable> mCache;
    private String mPack;

    /**
     * Assigned and cleared by Layer while the item is drawn; update does nothing while it is null.
     */
    public ImageView mView;

    /**
     * Placement box in avatar coordinates; an xLeft of 0 makes Layer center the bitmap on the
     * layer's default point instead of using the box.
     */
    public int xLeft = 0;
    public int yTop = 0;
    public int xRight = 0;
    public int yBottom = 0;

    public boolean isFullscreen = false;

    public LayerItem(String name, Resources res, String zipfilename, String filename) {
        this.name = name;
        this.mRes = res;
        this.zipfilename = zipfilename;
        this.filename = filename;
    }

    public LayerItem(String name, BitmapDrawable bitmap) {
        this.name = name;
        this.mBitmap = bitmap;
    }

    @Override
    public void update()
    {
        if (mView != null){

            int accentColor = this.getAccentColor();
            int baseColor = this.getBaseColor();
            // Replaces the default base and accent colors of the loaded image with this item's
            // current ones.
            mView.setImageBitmap(replaceColor(getBitmap(),mDefaultBaseColor,baseColor,mDefaultAccentColor,accentColor));
        }
    }

    public BitmapDrawable getDrawable() {
        if (mBitmap != null) {
            return mBitmap;
        } else if (mCache != null && mCache.get(this) != null) {
            return mCache.get(this);
        } else { // There's no cached image

            // Open the indicated file from the zip
            try (ZipFile zip = new ZipFile(new File(zipfilename))) {
                InputStream encryptedImage = zip.getInputStream(new ZipEntry(filename));

                // Create the decryption key
                String origKey = filename;
                if (origKey.contains("/")) {
                    origKey = filename.split("/")[1];
                }
                String key = "VERYSECUREGARBAGE" + origKey;
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                // SHA-256 gives 32 bytes, so AES runs with a 256-bit key.
                byte[] cryptoKey = sha256.digest(key.getBytes("UTF-8"));
                SecretKeySpec skeySpec = new SecretKeySpec(cryptoKey, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

                // Create IV
                byte[] iv_bytes = {32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32};

                // Up to 16 leading bytes of the name overwrite the fixed fill: an 8-character name
                // replaces the first 8 bytes and leaves the last 8 at the fill value.
                System.arraycopy(origKey.getBytes(), 0, iv_bytes, 0,
                        origKey.length() < 16 ? origKey.length() : 16);

                IvParameterSpec iv = new IvParameterSpec(iv_bytes);
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

                // Decrypt the file on-the-fly
                CipherInputStream decryptedImageStream = new CipherInputStream(encryptedImage, cipher);


                // Create drawable from image
                BitmapDrawable bm = new BitmapDrawable(mRes, decryptedImageStream);

                // Cleanup
                decryptedImageStream.close();
                // Closing here works because the BitmapDrawable constructor has already decoded
                // the whole stream.
                encryptedImage.close();

                // Cache the image
                if (mCache != null) {
                    // Stored in the shared cache, so later calls return through the cache branch
                    // without reading the zip.
                    mCache.put(this, bm);
                }

                return bm;

            } catch (Exception e) { // Image can't be loaded, return null
                return null;
            }
        }
    }

    /**
     * Takes the second slash-separated segment of the name and drops its last four characters:
     * "hair/long.png" gives "long"; the name must contain a slash.
     */
    public String nameWithoutExtensions() {
        String[] p = this.name.split("/");
        return p[1].substring(0, p[1].length() - 4);
    }

    @Override
    public Bitmap getBitmap() {
        if (getDrawable() != null) {
            return getDrawable().getBitmap();
        } else {
            return null;
        }
    }

    public BitmapDrawable getPreview() {
        BitmapDrawable icon = null;

        // Get icon if we have a valid filename
        if (filename != null) {
            // The do-while(false) lets each failure break straight to the fallback below.
            do {
                // If item has filename jack.png, the icon is jack_preview.png
                try (ZipFile zip = new ZipFile(new File(zipfilename))) {
                    // Only the part before the first dot is kept, so "jack.v2.png" looks for
                    // "jack_preview.png".
                    String[] p = filename.split("\\."); // Split off the extension
                    InputStream previewImage = zip.getInputStream(new ZipEntry(p[0] + "_preview.png"));
                    if (previewImage == null) {
                        break;
                    }
                    icon = new BitmapDrawable(mRes, previewImage);
                    previewImage.close();
                } catch (Exception e) {
                    break;
                }
                // If there is no image, abort
                if (icon == null || icon.getBitmap() == null) {
                    icon = null;
                    break;
                }

            } while (false);
        }
        // Fallback: Set scaled version of image
        if (icon == null) {
            // Load Image
            Bitmap img = this.getBitmap();

            // Scale image down
            int size = 144;
            // The fallback scales the full image to 144 by 144 and recolors it from the default
            // colors to the display colors.
            img = resize(img, size, size);
            if (!this.isFullscreen) { // Replace colors for all non-fullscreen items
                img = replaceColor(img, mDefaultBaseColor, mDefaultDisplayBaseColor, mDefaultAccentColor,
                        mDefaultDisplayAccentColor);
            }
            icon = new BitmapDrawable(mRes, img);
        }

        return icon;
    }

    public void setCache(LruCache<LayerItem, BitmapDrawable> cache) {
        this.mCache = cache;
    }

    /**
     * Matches anywhere in the name, so the "<layer>/invis" item created by Layer qualifies, as
     * does any other name containing that text.
     */
    public boolean isInvisible() {
        return this.name.contains("invis");
    }

    public void setPack(String pack) {
        this.mPack = pack;
    }

    public String getPack() {
        return mPack;
    }

    /**
     * An empty pack string counts as having no pack.
     */
    public boolean hasPack() {
        return mPack != null && !mPack.equals("");
    }

    /**
     * Box dimensions; both are zero for items that never had a box set.
     */
    public int getHeight() {
        return yBottom - yTop;
    }

    public int getWidth() {
        return xRight - xLeft;
    }
}
