/*
 * Feeds a RecyclerView with one button per item of the selected layer, showing cached previews and
 * marking which items are drawn and which one is selected. Taps toggle an item on the avatar
 * through Avatar.setDrawItemforLayer, long presses make a drawn item the selected one, and both
 * refresh the whole list. Buttons for items whose pack is not available are dimmed and open the
 * purchase screen instead. Preview bitmaps live in an LruCache sized in kilobytes, which a
 * background task starts filling as soon as the adapter is built, so every access to it is
 * synchronized on the cache.
 */
package net.welnevel.avatarchidragon.appmain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.collection.LruCache;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

public class LayerAdapter extends RecyclerView.Adapter<LayerAdapter.MyViewHolder> {
    /**
     * Layer whose items are listed; getItemCount and onBindViewHolder both read it, so changing it
     * needs the full refresh that setActiveLayer performs.
     */
    private Layer mCurrentLayer = null;
    private Avatar mAvatar;
    private AvatarCreatorActivity mActivity;
    private PurchasesController mPs;

    /**
     * Shared by the UI thread and the background filler; every access in this class holds its
     * monitor.
     */
    private LruCache<LayerItem, BitmapDrawable> previewMemCache;
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout buttonLayout;

        public MyViewHolder(RelativeLayout buttonLayout) {
            super(buttonLayout);
            this.buttonLayout = buttonLayout;
        }
    }

    /**
     * Set again on every bind, because a recycled button may still carry the disabled listeners
     * from a previous item.
     */
    private void setListenersforUsableButton(ImageButton button) {

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lvl2ButtonPress(v);
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                lvl2ButtonLongPress(v);
                return true;
            }
        });
    }

    /**
     * Taps on an unavailable item skip selection and open PurchaseScreen; removing the long-press
     * listener keeps lvl2ButtonLongPress from firing for it.
     */
    private void setListenersforDisabledButton(ImageButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go directly to the purchase screen
                Intent intent = new Intent(mActivity, PurchaseScreen.class);
                ActivityCompat.startActivity(mActivity, intent, null);
            }
        });

        // Disable long press
        button.setOnLongClickListener(null);
    }

    public LayerAdapter(Avatar avatar, Activity activity, PurchasesController ps) {
        super();
        this.mAvatar = avatar;
        // The cast means the activity passed in must be an AvatarCreatorActivity, or construction
        // throws.
        this.mActivity = (AvatarCreatorActivity) activity;
        // Set default layer to the first one
        this.mCurrentLayer = avatar.mLayers.getFirst();
        this.mPs = ps;

        // Set up cacheing
        setupCacheing();
    }

    @Override
    public LayerAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                                          int viewType) {
        LayoutInflater inflater = (LayoutInflater)
                mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With a null parent the inflater does not apply the XML root's layout parameters.
        RelativeLayout buttonLayout = (RelativeLayout) inflater.inflate(R.layout.lvl2uibutton, null);
        ImageButton button = buttonLayout.findViewById(R.id.lvl2uibutton);

        setListenersforUsableButton(button);

        return new MyViewHolder(buttonLayout);
    }

    /**
     * Key for the view tag that holds the LayerItem, kept apart from the plain tag that holds the
     * Layer.
     */
    public static final int LAYERTAGID = -1879048192;

    /**
     * Only a drawn item can become the selected one; long-pressing an inactive item does nothing.
     */
    private void lvl2ButtonLongPress(View v) {
        LayerItem item = (LayerItem) v.getTag(LAYERTAGID);

        if (mCurrentLayer.isItemActive(item)) {
            mCurrentLayer.setLastUsedItem(item);
            mActivity.setActiveLayerItem(item);
            notifyDataSetChanged();
        }
    }

    /**
     * Reads both tags written in onBindViewHolder: the keyed tag for the item and the plain tag
     * for its layer.
     */
    public void lvl2ButtonPress(View v) {
        LayerItem item = (LayerItem) v.getTag(LAYERTAGID);
        Layer layer = (Layer) v.getTag();
        mAvatar.setDrawItemforLayer(layer, item);
        // Checked after setDrawItemforLayer has changed the layer, so it reflects the new drawn
        // set; fullscreen and invisible items always hide the color button.
        if (!item.isFullscreen && !item.isInvisible() && mCurrentLayer.getItemsToDraw().size() != 0) {
            mActivity.findViewById(R.id.colorButton).setVisibility(View.VISIBLE);
        } else {
            mActivity.findViewById(R.id.colorButton).setVisibility(View.INVISIBLE);
        }
        if (mCurrentLayer.isItemActive(item)) {
            mActivity.setActiveLayerItem(item);
        } else { // If we deactivate the active item we keep the current one visible
            mActivity.setActiveLayerItem(mCurrentLayer.getActiveItem());
        }
        // Whole-list refresh, because both the tapped button and the previously selected one can
        // change background.
        notifyDataSetChanged();
        mAvatar.updateView();
    }

    @Override
    public void onBindViewHolder(LayerAdapter.MyViewHolder holder,
                                 int position) {

        // Get the layer item
        LayerItem item = mCurrentLayer.getItemList().get(position);

        RelativeLayout layout = holder.buttonLayout;

        ImageView iconView = layout.findViewById(R.id.lvl2packicon);
        ImageButton button = layout.findViewById(R.id.lvl2uibutton);

        // Get drawable
        BitmapDrawable img = null;
        // On a miss the preview is built on the UI thread while the lock is held, and then stored
        // so later binds of the same item hit the cache.
        synchronized (this.previewMemCache) {
            img = this.previewMemCache.get(item);
            if (img == null) {
                // If item isn't in cache, load it directly
                img = item.getPreview();
                this.previewMemCache.put(item, img);
            }
        }

        button.setImageDrawable(img);
        // Both tags are rewritten on each bind, since a recycled button otherwise keeps the
        // previous item's tags.
        button.setTag(mCurrentLayer);
        button.setTag(LAYERTAGID, item);

        // Set different background if active
        if (mCurrentLayer.isItemActive(item)) {
            // Three states: drawn items get the active background, the selected drawn item gets
            // the selected one, and undrawn items get the default gradient.
            button.setBackgroundResource(R.drawable.layerbutton_active);
            // If it's currently selcted, change background to show that
            if (item == mCurrentLayer.getActiveItem()) {
                button.setBackgroundResource(R.drawable.layerbutton_active_selected);
            }
        } else {
            button.setBackgroundResource(R.drawable.back_gradient_default);
        }

        // Check if it requires a pack
        if (!item.hasPack()) {
            // No pack required
            iconView.setVisibility(View.INVISIBLE);
            button.setAlpha(1.0f);
            setListenersforUsableButton(button);
        } else {
            iconView.setImageDrawable(mPs.getIconforPack(item.getPack()));
            iconView.setVisibility(View.VISIBLE);
            if (mPs.isPackAvailable(item.getPack())) {
                // Pack is present
                button.setAlpha(1.0f);
                setListenersforUsableButton(button);
            } else {
                // Pack is not available
                button.setAlpha(0.4f);

                setListenersforDisabledButton(button);
            }
        }
    }

    public void setActiveLayer(Layer layer) {
        mCurrentLayer = layer;
        notifyDataSetChanged();
    }

    public Layer getActiveLayer() {
        return mCurrentLayer;
    }

    @Override
    public int getItemCount() {
        return mCurrentLayer.getItemList().size();
    }

    private void setupCacheing() {
        // Heap limit in kilobytes, the same unit sizeOf returns: a 256 MB limit gives 262144 KB
        // and a cache of 26214 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/10th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 10;

        previewMemCache = new LruCache<LayerItem, BitmapDrawable>(cacheSize) {
            @Override
            protected int sizeOf(LayerItem key, BitmapDrawable bitmapDrawable) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
                    // A 144x144 ARGB_8888 preview is 82944 bytes, counted as 81.
                    return bitmapDrawable.getBitmap().getByteCount() / 1024;
                } else {
                    // Weird case, use default
                    return 0;
                }
            }
        };

        // Asynchronously fill items in background
        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Preloads previews for non-base layers in layer order, stopping early once the
                // cache has evicted anything.
                int generated = 0;

                for (Layer l : mAvatar.getLayers()) {
                    if (l.name.equals("base")) continue;

                        for (LayerItem item : l.getItemList()) {
                            // The counter carries over between layers and resets only when it
                            // passes 7, so a layer with 5 items leaves the next layer just 3
                            // previews before its break.
                            if (generated > 7) {
                                // After 8 previews skip the rest of this layer and restart the count
                                generated = 0;
                                break;
                            }
                            synchronized (previewMemCache) {
                                // The eviction count includes evictions caused by
                                // onBindViewHolder, so any eviction from either thread ends the
                                // whole preload.
                                if (previewMemCache.evictionCount() > 0) {
                                    // Cache is full and has started evicting items, abort
                                    return "";
                                }

                                // Replaces any entry the UI thread already stored for this item.
                                previewMemCache.put(item, item.getPreview());
                                generated++;
                            }
                    }
                }
                // The result is ignored, since onPostExecute does nothing.
                return "";
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(String res) {

            }
        }.execute(null, null, null);
    }
}
