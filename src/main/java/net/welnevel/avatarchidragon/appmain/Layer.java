/*
 * Holds one avatar layer: the full list of items a user can pick from, and the ordered subset
 * currently drawn, which it turns into ImageViews inside a RelativeLayout. Selection goes through
 * addActiveItem and removeActiveItem, which keep at most mMaxdrawItems entries and track the last
 * used item. prepareDraw then reuses or creates one ImageView per slot, and generateItemView
 * sizes, offsets, scales and recolors each one. For every layer not named "base", the constructor
 * puts an invisible item at index 0 of the item list, and selecting that item empties the drawn
 * set so the layer is hidden.
 */
package net.welnevel.avatarchidragon.appmain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.LinkedList;

public class Layer extends Colorable {
    public String name;

    /**
     * Percentage applied to every width, height and margin in generateItemView; 100 draws at
     * native size and 50 at half size.
     */
    private int mScaleFactor = 100;
    /**
     * Pooled ImageViews, one per draw slot, where index i backs mItemsToDraw entry i; views are
     * only ever added, so the pool grows to the largest capacity used.
     */
    private LinkedList<ImageView> mViews = new LinkedList<>();

    private int mIndex;
    private Drawable mIcon;
    private View.OnClickListener mItemOnClickListener;
    private Context mCon;
    private RelativeLayout mView;
    private int mDefaultX;
    private int mDefaultY;

    /**
     * All selectable items in insertion order; for non-base layers index 0 is the invisible item
     * added by the constructor, which isHidden, addActiveItem, removeActiveItem and isItemActive
     * rely on.
     */
    private ArrayList<LayerItem> mLayerContents = new ArrayList<>();
    /**
     * Items currently drawn, oldest first; addActiveItem drops the head when the list is full, so
     * it works as a bounded queue.
     */
    private LinkedList<LayerItem> mItemsToDraw = new LinkedList<>();
    private LayerItem mLastUsedItem;

    /**
     * Capacity of mItemsToDraw; zero makes prepareDraw return the container without touching any
     * child view.
     */
    private int mMaxdrawItems = 1;
    private final Avatar mAvatar;

    public Layer(String name, int zindex, int defaultX, int defaultY, Drawable icon, Context cont, Avatar avatar) {
        this.mIndex = zindex;
        this.mDefaultX = defaultX;
        this.mDefaultY = defaultY;
        this.mIcon = icon;
        this.name = name;
        this.mCon = cont;
        this.mAvatar = avatar;

        // The base layer gets no invisible item, so its index 0 is an ordinary item and isHidden
        // can never report it as hidden.
        if (!this.name.equals("base")) {

            // Render the vector icon into its own bitmap for the invisible item
            VectorDrawable invis = (VectorDrawable) cont.getDrawable(R.drawable.icon_invisible);
            Bitmap bitmap = Bitmap.createBitmap(invis.getIntrinsicWidth(), invis.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            invis.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            invis.draw(canvas);

            // Added before any other item, so it lands at index 0 and gets this layer set as its
            // parent.
            LayerItem invisItem = new LayerItem(name + "/invis", new BitmapDrawable(cont.getResources(), bitmap));
            this.addItem(invisItem);
        }
    }

    /**
     * Only changes the capacity; a longer mItemsToDraw is not trimmed here, and each later
     * addActiveItem removes a single entry.
     */
    public void setDrawItemNumber(int num) {
        mMaxdrawItems = num;
    }

    public void addItem(LayerItem item) {
        mLayerContents.add(item);
        item.setParent(this);
    }

    public void setItemOnClickListener(View.OnClickListener listener) {
        this.mItemOnClickListener = listener;
    }

    // Returns whether only the invisible item of a non-base layer is selected
    public boolean isHidden() {
        // Check if hidden
        if (mItemsToDraw.size() == 1 && mItemsToDraw.get(0) == mLayerContents.get(0) && !this.name.equals("base")) {
            return true;
        }
        else {
            return false;
        }
    }

    public void setScaleFactor(int factor) {
        this.mScaleFactor = factor;
    }

    /**
     * Returns the same RelativeLayout instance on every call, so callers can attach it once; a
     * hidden layer is only made INVISIBLE and its child views are left as they were.
     */
    public RelativeLayout prepareDraw() {
        if (mView == null) {
            mView = new RelativeLayout(mCon);
        }
        if (mMaxdrawItems == 0) {
            return mView;
        }
        if (isHidden()) {
            mView.setVisibility(View.INVISIBLE);
            return mView;
        } else {
            mView.setVisibility(View.VISIBLE);
        }

        // Walks every slot up to capacity rather than the number of active items, so slots left
        // over after a removal are hidden instead of showing a stale image.
        for (int i = 0; i < mMaxdrawItems; i++) {

            // If we don't have enough views, create a new one
            if (mViews.size() <= i) {
                ImageView imageView = new ImageView(mCon);
                mViews.add(imageView);
                mView.addView(imageView);
            }

            if (i < mItemsToDraw.size()) {
                // Links the item to its view so LayerItem.update can recolor it later;
                // addActiveItem and removeActiveItem clear this link when the item leaves the
                // drawn set.
                mItemsToDraw.get(i).mView = mViews.get(i);
                generateItemView(i);
                mViews.get(i).setVisibility(View.VISIBLE);
            } else {
                mViews.get(i).setVisibility(View.INVISIBLE);
            }
        }
        return mView;
    }

    /**
     * An alpha of zero means fully transparent; x and y must lie inside the bitmap or getPixel
     * throws.
     */
    private boolean checkPixelTransparent(Bitmap layerContent, int x, int y) {
        return (Color.alpha(layerContent.getPixel(x,y)) == 0);
    }


    // Generate a view for each item
    private void generateItemView(int itemNum) {

        int xoffs = 0;
        int yoffs = 0;

        LayerItem item = mItemsToDraw.get(itemNum);
        ImageView view = mViews.get(itemNum);

        // Enable accessing the object represented by this view
        view.setTag(item);

        // Return an empty imageview to the user
        if (item.isInvisible()) {
            // The view stays INVISIBLE; setImageBitmap below still replaces the image, but it is
            // not shown.
            view.setVisibility(View.INVISIBLE);
            view.setImageResource(android.R.color.transparent);
        } else {
            view.setVisibility(View.VISIBLE);
        }

        int width;
        int height;
        Bitmap bitmap = item.getBitmap();

        // Size and offset are chosen three ways. Fullscreen items span the avatar at offset zero.
        // Items with xLeft of 0 use their bitmap size, centered on the layer's default point: a
        // 100x60 bitmap at default (200, 300) gets offsets (150, 270). All other items use their
        // stored box, with mAvatar.mHeightAdjust added to the top.
        if (item.isFullscreen) {
            width = Avatar.getWidth();
            height = mAvatar.getHeight();
        } else {
            if (item.xLeft == 0) {
                // Get image size from image itself
                width = bitmap.getWidth();
                height = bitmap.getHeight();

                xoffs = getX() - width / 2;
                yoffs = getY() - height / 2;
            } else {
                width = item.xRight - item.xLeft;
                height = item.yBottom - item.yTop;
                xoffs = item.xLeft;
                yoffs = item.yTop + mAvatar.mHeightAdjust;          // Compensate layout differences
            }

            // Perform color transformations
            int accentColor = item.getAccentColor();
            int baseColor = item.getBaseColor();

            // Only non-fullscreen items are recolored; fullscreen bitmaps are drawn as loaded.
            bitmap = replaceColor(bitmap, mDefaultBaseColor, baseColor, mDefaultAccentColor, accentColor);
        }
        // Integer math truncates: a width of 75 at factor 50 becomes 37.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width * mScaleFactor / 100, height*mScaleFactor/100);

        params.leftMargin = xoffs * mScaleFactor / 100;
        params.topMargin = yoffs * mScaleFactor / 100;

        view.setImageBitmap(bitmap);
        // FIT_XY stretches the bitmap to the computed box, so the box decides the drawn size, not
        // the bitmap.
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setLayoutParams(params);
    }

    @Override
    public void update() {
        prepareDraw();
    }

    /**
     * Toggles an item. Items not in this layer are ignored, an item already drawn is removed, and
     * the invisible item clears the drawn set. Anything else is appended, evicting the oldest when
     * full: with capacity 2 and [a, b] drawn, adding c gives [b, c].
     */
    public void addActiveItem(LayerItem item) {
        if (mLayerContents.contains(item)) {

            // If we already have it, remove it
            if (mItemsToDraw.contains(item)) {
                this.removeActiveItem(item);
                return;
            }

            // Set last used item
            this.setLastUsedItem(item);

            // If we have the first layer item and we're not the base layer, don't draw the layer
            if (mLayerContents.get(0) == item && !this.name.equals("base")) {
                mItemsToDraw.clear();
                return;
            }
            // We don't have this item yet, add it

            // If there is no place left, remove the first item
            if (mItemsToDraw.size() >= mMaxdrawItems) {
                // Unlinks the evicted item's view, so a later update on that item no longer
                // reaches an ImageView that prepareDraw hands to another item.
                mItemsToDraw.get(0).mView = null;
                mItemsToDraw.remove(0);
            }
            mItemsToDraw.add(item);
        }
    }

    /**
     * After removal, the last used item falls back to the newest remaining drawn item, or to index
     * 0 (the invisible item on non-base layers) when none remain.
     */
    public void removeActiveItem(LayerItem item) {
        if (mLayerContents.contains(item) && mItemsToDraw.contains(item)) {
            item.mView = null;
            mItemsToDraw.remove(item);

            // Return last known item
            if (mItemsToDraw.size() != 0) {
                mLastUsedItem = mItemsToDraw.getLast();
            } else {
                mLastUsedItem = mLayerContents.get(0);
            }
        }
    }

    // Check whether an item is active
    public boolean isItemActive(LayerItem queried) {
        // If it's the invisible element and there are no others, return true
        if (mItemsToDraw.size() == 0 && queried == mLayerContents.get(0)) {
            return true;
        }
        return mItemsToDraw.contains(queried);
    }

    /**
     * Returns the live list rather than a copy, so any change a caller makes alters what
     * prepareDraw draws.
     */
    public LinkedList<LayerItem> getItemsToDraw() {
        return mItemsToDraw;
    }
    /**
     * @return The {@link LayerItem} that was last used
     */
    public LayerItem getActiveItem() {
        // Falls back lazily to the newest drawn item; it still returns null when nothing was ever
        // used or drawn.
        if (mLastUsedItem == null && mItemsToDraw.size() > 0) {
            mLastUsedItem = mItemsToDraw.getLast();
        }
        return mLastUsedItem;
    }

    /**
     * Returns the drawable of the active item of the layer.
     * @return The drawable
     */
    public BitmapDrawable getDrawable() {
        // Needs an active item; when getActiveItem returns null, this call cannot return a
        // drawable.
        return getActiveItem().getDrawable();
    }

    @Override
    public Bitmap getBitmap() {
        // Yields null when the active item's image cannot be loaded.
        if (getDrawable() != null) {
            return getDrawable().getBitmap();
        } else {
            return null;
        }
    }

    public Drawable getIcon() {
        return mIcon;
    }

    /**
     * Sets the last used item
     * @param lastUsedItem the last used item
     */
    public void setLastUsedItem(LayerItem lastUsedItem) {
        mLastUsedItem = lastUsedItem;
    }

    public int getX() {
        return mDefaultX;
    }

    public int getY() {
        return mDefaultY;
    }

    public ArrayList<LayerItem> getItemList() {
        return mLayerContents;
    }

    public int getIndex() {
        return mIndex;
    }

    public Integer size() {
        return mLayerContents.size();
    }

    /**
     * Clears the drawn set without unlinking the items' views or changing the last used item.
     */
    public void resetDrawItems() {
        mItemsToDraw.clear();
    }

    /**
     * Hit test over the drawn items in drawing order. It returns the first item whose box strictly
     * contains the point and whose pixel there is not transparent, and points on a box edge never
     * match. The offset inside the box is converted to bitmap pixels by the ratio of bitmap width
     * to box width.
     */
    public LayerItem getItemForCoordinates(int x, int y) {

        for (LayerItem item: mItemsToDraw) {
            if (item.xLeft < x && x < item.xRight &&
                    item.yTop < y && y < item.yBottom) {
                int itemX = x - item.xLeft;
                int itemY = y - item.yTop;
                float scaleX = (float) item.getBitmap().getWidth()/item.getWidth();

                if (!checkPixelTransparent(item.getBitmap(), (int) (scaleX * itemX), (int) (scaleX * itemY))) {
                    return item;
                }
            }
        }

        return null;
    }
}
