/*
 * Base for avatar parts whose two colors, base and accent, can be inherited: a stored value of 0
 * means unset, and the getters then fall back to the parent and finally to fixed display defaults.
 * Each color is paired with a Point that follows the same inheritance. Subclasses supply getBitmap
 * and update; the static replaceColor recolors two placeholder colors in a bitmap, and resize fits
 * a bitmap into a box.
 */
package net.welnevel.avatarchidragon.appmain;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

abstract class Colorable
{
    //constant colordata
    public static final int mDefaultDisplayAccentColor = 0xFF32A784;
    public static final int mDefaultDisplayBaseColor = 0xFF98FFC4;

    /**
     * Points returned at the root of the chain when no part has set the matching color.
     */
    public static final Point mDefaultDisplayAccentPoint = new Point(50, 310);
    public static final Point mDefaultDisplayBasePoint = new Point(50, 220);
    
    /**
     * 0 marks a color as unset, so a color whose ARGB value is 0 can't be stored and always reads
     * back as inherited.
     */
    protected int mAccentColor = 0;
    protected int mBaseColor = 0;
    private Point mAccentPoint;
    private Point mBasePoint;
    private Colorable mParent = null;
    
    
    /**
     * Exact pixel value that containsAccentColor searches for in getBitmap; separate from the
     * display default above.
     */
    public int mDefaultAccentColor = 0xFF00FF00;
    public int mDefaultBaseColor = 0xFFFF0000;
    
    public Colorable() {
    }

    /**
     * The point follows its color: an unset color defers to the parent, a set color returns its
     * own point, and a root with no color gets the default point. A set color with no point
     * recorded yet returns null, so callers must handle null.
     */
    public Point getAccentPoint()
    {
        if (mParent != null && mAccentColor == 0) {
            return mParent.getAccentPoint();
        }
        if (mAccentPoint != null && mAccentColor != 0) {
            return mAccentPoint;
        } else if (mAccentPoint == null && mAccentColor == 0) {
            return mDefaultDisplayAccentPoint;
        }
        return null;
    }

    /**
     * Ignored while the color is unset, so a point is never stored without its color.
     */
    public void setAccentPoint(Point ap)
    {
        if (mAccentColor != 0)
            mAccentPoint = ap;
    }

    public Point getBasePoint()
    {
        if (mParent != null && mBaseColor == 0) {
            return mParent.getBasePoint();
        }
        if (mBasePoint != null && mBaseColor != 0) {
            return mBasePoint;
        } else if (mBasePoint == null && mBaseColor == 0) {
            return mDefaultDisplayBasePoint;
        }
        return null;
    }

    public void setBasePoint(Point bp)
    {
        if (mBaseColor != 0)
            mBasePoint = bp;
    }

    public abstract Bitmap getBitmap();
    
    public int getAccentColor() {
        if (mAccentColor != 0)
            return mAccentColor;
        else if (mParent != null) {
            return mParent.getAccentColor();
        } else {
            return mDefaultDisplayAccentColor;
        }
    }

    /**
     * Picking the same color as the parent clears this part's own value instead of storing a copy,
     * so it keeps following the parent if the parent changes later.
     */
    public void setAccentColor(int accentColor)
    {
        if (mParent != null && accentColor == mParent.getAccentColor()) {
            clearAccentColor();
        } else {
            this.mAccentColor = accentColor;
        }
    }

    public void clearAccentColor()
    {
        this.mAccentColor = 0;
        this.mAccentPoint = null;
    }

    public void clearBaseColor()
    {
        this.mBaseColor = 0;
        this.mBasePoint = null;
    }

    public int getBaseColor() {
        if (mBaseColor != 0)
            return mBaseColor;
        else if (mParent != null) {
            return mParent.getBaseColor();
        } else {
            return mDefaultDisplayBaseColor;
        }
    }

    /**
     * Same rule as setAccentColor, with the clearing written inline.
     */
    public void setBaseColor(int baseColor)
    {
        if (mParent != null && baseColor == mParent.getBaseColor()) {
            this.mBaseColor = 0;
            this.mBasePoint = null;
        } else {
            this.mBaseColor = baseColor;
        }
    }
    
    public void setParent(Colorable p) {
        mParent = p;
    }
    
    public Colorable getParent() {
        return mParent;
    }
    
    public boolean hasParent() {
        if (mParent != null)
            return true;
        return false;
    }

    public abstract void update();
    
    public static Bitmap replaceColor(Bitmap src, int targetColor, int newColor, int secondTarget, int newSecondColor) {
        return replaceColor(src, targetColor, newColor, secondTarget, newSecondColor, false);
    }
    
    /**
     * Returns a new bitmap built from a pixel array and leaves src unchanged. Exact matches of
     * either target take the new color as given, alpha included. Other pixels, unless ignore_fuzzy
     * is set, are tested against the first target and then the second, taking the new hue and
     * saturation while keeping their own alpha.
     */
    public static Bitmap replaceColor(Bitmap src, int targetColor, int newColor, int secondTarget, int newSecondColor, boolean ignore_fuzzy) {
        if(src == null) {
            return null;
        }
        // Source image size
        int width = src.getWidth();
        int height = src.getHeight();
        
        // Destination array
        int[] pixels = new int[width * height];
        // Get pixels of a Source array
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        // 32-bit ARGB in HSV
        float[] hsv = new float[3];
        // Tolerance applies per channel on the 0 to 255 scale: a pixel red of 100 matches a target
        // red of 200, because 200 lies within 100−130 to 100+130, that is −30 to 230.
        int tolerance = 130;
        int col = 0;
        // Check every pixels
        for (int i = 0; i < pixels.length; i++) {
            // Get 32-bit ARGB color pixels
            if (pixels[i] == 0)
                continue;
            if (pixels[i] == 0xFFFFFFFF)
                continue;
            if (pixels[i] == 0x00FFFFFF)
                continue;
            col = pixels[i];
            if (pixels[i] ==  targetColor) {
                pixels[i] = newColor;
            } else if (pixels[i] == secondTarget) {
                pixels[i] = newSecondColor;
            } else {
                if (ignore_fuzzy)
                    continue;
                // Get HSV elements
                Color.colorToHSV(col, hsv);
                // Recolor if every RGB channel lies within the tolerance of the target, keeping the darker value
                if (Color.red(col) - tolerance <= Color.red(targetColor) && Color.red(targetColor) <= Color.red(col) + tolerance &&
                    Color.green(col) - tolerance <= Color.green(targetColor) && Color.green(targetColor) <= Color.green(col) + tolerance &&
                    Color.blue(col) - tolerance <= Color.blue(targetColor) && Color.blue(targetColor) <= Color.blue(col) + tolerance) {
                    // Set a new Color to it
                    float[] nhsv = new float[3];
                    Color.colorToHSV(newColor, nhsv);
                    // Example: a shaded pixel of value 0.4 recolored to a new color of value 0.9
                    // keeps 0.4, so the source's shading survives the recolor.
                    nhsv[2] = Math.min(hsv[2], nhsv[2]);
                    pixels[i] = Color.HSVToColor(Color.alpha(col), nhsv);
                } else if (Color.red(col) - tolerance <= Color.red(secondTarget) && Color.red(secondTarget) <= Color.red(col) + tolerance &&
                    Color.green(col) - tolerance <= Color.green(secondTarget) && Color.green(secondTarget) <= Color.green(col) + tolerance &&
                    Color.blue(col) - tolerance <= Color.blue(secondTarget) && Color.blue(secondTarget) <= Color.blue(col) + tolerance) {
                    // Set a new Color to it
                    float[] nhsv = new float[3];
                    Color.colorToHSV(newSecondColor, nhsv);
                    nhsv[2] = Math.min(hsv[2], nhsv[2]);
                    pixels[i] = Color.HSVToColor(Color.alpha(col), nhsv);
                }
            }
        }
        // Output Bitmap
        Bitmap outBitmap = Bitmap.createBitmap(width, height, src.getConfig());
        outBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return outBitmap;
    }

    /**
     * Scales to fit inside maxWidth by maxHeight while keeping the aspect ratio, and can scale up;
     * non-positive limits return the image unchanged. Example: 200x100 into 100x100 gives
     * ratioBitmap 2 and ratioMax 1, so height becomes 100/2 = 50 and the result is 100x50; 100x200
     * gives 50x100.
     */
    public static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if(image == null) {
            return null;
        }
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;
            float finalWidth = maxWidth;
            float finalHeight = maxHeight;
            if (ratioMax > ratioBitmap) {
                finalWidth = (int)(finalHeight * ratioBitmap);
            } else {
                finalHeight = (int)(finalWidth / ratioBitmap);
            }
            image = Bitmap.createScaledBitmap(image, (int)finalWidth, (int)finalHeight, true);
        }
        return image;
    }
    
    /**
     * Returns true at the first pixel exactly equal to mDefaultAccentColor, so near matches don't
     * count; the whole bitmap is copied into an array first.
     */
    public boolean containsAccentColor() {
        Bitmap src = getBitmap();
        // Source image size
        int width = src.getWidth();
        int height = src.getHeight();
        // Destination array
        int[] pixels = new int[width * height];
        // Get pixels of a Source array
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        // Check every pixels
        for (int i = 0; i < pixels.length; i++) {
            // Get 32-bit ARGB color pixels
            if (pixels[i] == mDefaultAccentColor)
                return true;
        }
        return false;
    }
}
