package net.welnevel.avatarchidragon.appmain;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.collection.LruCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Class to access attributes of Avatar.
 * Avatar consists of layers. That layers have items stored.
 * Layers and their items are built from the layer definitions in the constructor and the meta data file
 * in the base zip.
 */
class Avatar extends Colorable {

	// index of the bottom-most (background) layer.
	private static final int INDEX_LAST_LAYER = -40000;
	
	Resources mRes;
	Context mCon;
	/// layers container for more codefriendly handling.
	LinkedList<Layer> mLayers      = new LinkedList<>();
	HashMap<String, Layer>     mLayersByName    = new HashMap<>();
	HashMap<Integer,Layer>     mLayersByIndex   = new HashMap<>();
	HashMap<String, LayerItem> mItemsByName     = new HashMap<>();
	private View.OnClickListener mItemOnClickListener;
	private PurchasesController mPs;
	private LruCache<LayerItem, BitmapDrawable> memoryCache;
	private Bitmap mBitmap;
	private Canvas mCanvas;
	public boolean withWaterMark;
	private Bitmap mWatermark;
	private boolean mHideUnpurchasedItemPacks = false;
	public int mHeightAdjust = 0;
    private ArrayList<Integer> mLayerIndexes;
    private Layer mCurrentLayer;
    private Layer mLastUsedLayer;
    private View mView;
    private ReentrantLock mRenderLock = new ReentrantLock();
	private RelativeLayout mLayerStack;
	private int mScaleFactor = 100;
    private static final int mBitmapHeight = 1081;
    private static final int mBitmapWidth = 1081;
	private Bitmap mExportBitmap;
	private int mItemCount = 0;

	/**
	 * Creates the render bitmap, the layer cache and all layers of the avatar.
	 * @param res Resources object to get  identifiers
	 * @param context Context  object to work on
	 * @param ps Purchasecontroller used to check which item packs are available.
	 */
	public Avatar(Resources res, Context context, PurchasesController ps) {
		mRes = res;
		mCon = context;
		mPs  = ps;
		mBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		setupCacheing();

		// set up layer, since there is no helpmethod yet
		addLayer("eyes"      , 6000,  500,  300, mRes.getDrawable(R.drawable.cat_eyes));
		addLayer("eyebrows"  , 7000,  500,  250, mRes.getDrawable(R.drawable.cat_eyebrows));
		addLayer("mouths"    , 4600,  500,  400, mRes.getDrawable(R.drawable.cat_mouths));
		addLayer("cheek"     , 4300,  500,  400, mRes.getDrawable(R.drawable.cat_cheek));
		addLayer("ears"      ,-1000,  500,  160, mRes.getDrawable(R.drawable.cat_ears));
		addLayer("pony"      ,10000,  800, 1000, mRes.getDrawable(R.drawable.cat_pony));
		addLayer("hair"      ,-2000,  800, 1000, mRes.getDrawable(R.drawable.cat_hair));
		addLayer("horns"     ,11000,  800, 1000, mRes.getDrawable(R.drawable.cat_horns));
		addLayer("marks"     , 3000,  800, 1000, mRes.getDrawable(R.drawable.cat_marks));
		addLayer("chest"     , 3500,  800, 1000, mRes.getDrawable(R.drawable.cat_chest));
		addLayer("tails"     ,-3000,  800, 1000, mRes.getDrawable(R.drawable.cat_tails));
		addLayer("accessface", 9000,  800, 1000, mRes.getDrawable(R.drawable.cat_accessface));
		addLayer("hats"      ,12000,  800, 1000, mRes.getDrawable(R.drawable.cat_hats));
		addLayer("paws"      , 4500,  800, 1000, mRes.getDrawable(R.drawable.cat_paws));
		addLayer("clothing"  , 4000,  800, 1000, mRes.getDrawable(R.drawable.cat_clothing));
		addLayer("accessback",-4000,  800, 1000, mRes.getDrawable(R.drawable.cat_accessback));
		addLayer("floating"  ,15000,  800, 1000, mRes.getDrawable(R.drawable.cat_floating));
		addLayer("background",INDEX_LAST_LAYER,540,540, mRes.getDrawable(R.drawable.cat_background));
		addLayer("base"      ,         0, 540, 540, null);
		mLastUsedLayer = getLayerbyName("background");

		mCurrentLayer = getLayerbyName("floating");

        // allow several items to be drawn on these layers.
        getLayerbyName("marks").setDrawItemNumber(6);
        getLayerbyName("hats").setDrawItemNumber(3);
        getLayerbyName("clothing").setDrawItemNumber(3);
        getLayerbyName("floating").setDrawItemNumber(3);
        getLayerbyName("accessface").setDrawItemNumber(3);
        getLayerbyName("chest").setDrawItemNumber(3);
        getLayerbyName("horns").setDrawItemNumber(3);
        getLayerbyName("hair").setDrawItemNumber(3);

		// build sorted static layerlist:
        mLayerIndexes = new ArrayList<>(mLayersByIndex.keySet());
        Collections.sort(mLayerIndexes);
    }

	public void hideUnpurchasedItemPacks() {
		mHideUnpurchasedItemPacks = true;
	}

    private static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

	private void computeScaleFactor() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) mCon).getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		// Reserves 230 dp of screen height. At density 2.75, the three parts truncate to 137, 68
		// and 426 px, so 631 px are held back.
		int height_show_up = metrics.heightPixels-(dpToPx(50)+dpToPx(25)+dpToPx(155));
		int width_show_up = metrics.widthPixels;
        float widthRatio = width_show_up/(float)mBitmapWidth;
        float heightRatio = height_show_up/(float)mBitmapHeight;

        int scale_fac = 100;
        if(widthRatio<heightRatio) {
            scale_fac = (int) (100.f * widthRatio);
        } else {
            scale_fac = (int) (100.f * heightRatio);
        }
		// The factor only ever shrinks the avatar. A 1080 px wide screen gives 1080/1081, which
		// truncates to 99.
		if(scale_fac < 100) {
			mScaleFactor = scale_fac;
		}

		// Requires parseLayers to have run, so that the base layer has an active item. A base
		// bottom of 1000 gives a difference of 81 on the 1081 bitmap, stored as 86; when the
		// difference is 0 the previous adjustment is kept.
		int old_bottom = mLayersByName.get("base").getActiveItem().yBottom;
		int diff = getHeight() - (old_bottom);
		if(diff != 0) {
			diff += 5;
			mHeightAdjust = diff;
		}
    }

	private void setupCacheing() {
			// Measured in kilobytes, like sizeOf below. For example, a 256 MB heap gives a 32768
			// KB cache.
			final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);

			// Use 1/8th of the available memory for this memory cache.
			final int cacheSize = maxMemory / 8;

			memoryCache = new LruCache<LayerItem, BitmapDrawable>(cacheSize) {
				@Override
				protected int sizeOf(LayerItem key, BitmapDrawable bitmap) {
					// The cache size will be measured in kilobytes rather than
					// number of items.
					return bitmap.getBitmap().getByteCount() / 1024;
				}
			};
	}

	public void setItemOnClickListener(View.OnClickListener itemOnClickListener) {
		mItemOnClickListener = itemOnClickListener;
	}

	public void parseLayers() {

		readZip();
	}

	/**
	 * Add layervobject to this avatar and keep some handler for this.
	 * @param name Name of the layer. link with identifier of layeritems
	 * @param index Value how much layer should be superior to other ones.
	 * @param cx x center of upper left point
	 * @param cy y center of upper left point
	 * @param drawable Drawableobject containing the basecolor of this items
	 *                 (with nonre alpha) and some shape information with alpha.
	 */
	private void addLayer(String name, int index, int cx, int cy, Drawable drawable) {

		Layer l = new Layer(name, index, cx, cy, drawable, mCon, this);
		l.setParent(this);
		mLayers.add(l);
		mLayersByName.put(name, l);
		mLayersByIndex.put(index, l);
	}

	/**
	 * Sort layers in right index order and add them to a Viewgroup Relaivelayout Object.
	 * doesnt check, if this objekt may already exist.
	 * after this all contentobjectd should got hooked by the drawer.
	 * @return Realtivelayout for imagedrawing
	 */
	public RelativeLayout prepareLayers() {
		mLayerStack = new RelativeLayout(mCon);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mLayerStack.setLayoutParams(param);

		for(Integer i : mLayerIndexes) {
			Layer l = mLayersByIndex.get(i);

			// The scale is read here, so setView has to run before prepareLayers for it to take
			// effect.
			l.setScaleFactor(mScaleFactor);
			if(mItemOnClickListener != null) {
				l.setItemOnClickListener(mItemOnClickListener);
			}
			mLayerStack.addView(l.prepareDraw());
		}

		if(mItemOnClickListener != null) {
			mLayerStack.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
						return false;
					}
					// Converts view pixels to bitmap pixels by undoing the percent scale, e.g.
					// scale 80 and x 400 give 500; the height adjustment is subtracted before
					// scaling.
					LayerItem item = getItemforCoordinates(
							(int) ((motionEvent.getX() / mScaleFactor) * 100),
							(int) (((motionEvent.getY() - mHeightAdjust) / mScaleFactor) * 100)
					);
					if (item != null) {
						mItemOnClickListener.onClick(item.mView);
					}

					// A down event is consumed even when no item was hit; all other actions are
					// passed on.
					return true;
				}
			});
		}

		return mLayerStack;
	}

	/**
	 * Redraws the current layer and invalidates the attached view, if any.
	 */
	public void updateView() {

		// Only the current layer is redrawn here; update redraws all layers.
		mCurrentLayer.prepareDraw();

		if(mView != null) {
			mView.invalidate();
		}
	}
	
	@Override
	public void update() {

		for(Layer l : mLayers) {
			l.prepareDraw();
		} 
		// Renders in the background with no callback.
		generateImageinBackground(null);
	}

	/**
	 * basic usage: read the meta file (atm) from base zip and add LayerItempointer to Layers who
	 * contain theme
	 * This is currently the base code taking the base structure defined by meta file and
	 * backgrounds to apply onto them.
	 * Cared is only about PNG.
	 */
	private void readZip() {
		
		prepareZipFile(mCon);
		loadFile(mCon.getFilesDir() + "/base.zip");
	}

	private void loadFile(String path) {
		try {
			File file = new File(path);
			ZipFile zf = new ZipFile(file);
			InputStream zi = zf.getInputStream(new ZipEntry("meta"));
			Layerdata.FileIndex fi = Layerdata.FileIndex.parseFrom(zi);
			// Only the first base of the meta index is read. Layers in the meta that have no
			// matching layer are ignored.
			for (Layerdata.Layer layer : fi.getBases(0).getLayersList()) {

				Layer targetLayer = mLayersByName.get(layer.getName());
				if (targetLayer == null) continue;

				for (Layerdata.LayerItem item : layer.getItemsList()) {
					// Pack items are filtered out only if hideUnpurchasedItemPacks was called
					// before parseLayers.
					if(item.hasPack() && mHideUnpurchasedItemPacks && !mPs.isPackAvailable(item.getPack())) {
						continue;
					}
					addItemToLayer(item, targetLayer, path);
				}
			}
			zf.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addItemToLayer(Layerdata.LayerItem item, Layer layer, String zipPath) {
		// Path inside the zip, e.g. "ears/right.png". The base layer always uses "base.png".
		String fname = layer.name + "/" + item.getName() + ".png";
		if (layer.name.equals("base")) fname = "base.png";

		LayerItem i = new LayerItem(fname, mRes, zipPath, fname);
		i.setCache(memoryCache);

		// Keyed by item name alone, so a name used in two layers resolves to the item added last.
		mItemsByName.put(item.getName(), i);

		layer.addItem(i);

		if(layer.name.equals("background")) {
			i.isFullscreen = true;
		}

		i.xLeft = item.getXLeft();
		i.yTop = item.getYTop();
		i.xRight = item.getXRight();
		i.yBottom = item.getYBottom();
		i.setPack(item.getPack());

		mItemCount++ ;
	}
	/**
	 * prepare Bundle resources for later using in the class:
	 * copy the base pack into the app's files directory
	 */
	public static void prepareZipFile(Context con) {

		String path_base = con.getFilesDir() + "/base.zip";
		File f = new File(path_base);
		if(!f.exists()) {
			// file doesnt exists, lets copiere that
			copyResourceToFilesDir(con, R.raw.base, "/base.zip");

		} else {
            // If file size is different, copy again
			Resources res = con.getResources();
            InputStream ins = res.openRawResource(R.raw.base);
            try {
                int size = ins.available();
                ins.close();
                // The file is copied again only when its length differs from the raw resource's
                // available byte count; equal sizes are never recopied.
                if(f.length() != size) {
                    copyResourceToFilesDir(con, R.raw.base, "/base.zip");
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
		}
	}

	/**
	 * Resets the drawn items of all layers.
	 */
	public void clearCurrent () {
		for(Layer l : mLayers) {
			l.resetDrawItems();
		}

	}

	/**
	 *	Read out String and load stuff by that.
	 */
	public void loadFromString(String data) {
		// Resets the layer tracking and all drawn items before the string is applied.
		mLastUsedLayer = getLayerbyName("background");
		mCurrentLayer = getLayerbyName("floating");
		clearCurrent();

		// Each component has the form "path:base:accent", with ints written in signed decimal,
		// e.g. 0xFFFF0000 as -65536. A component with fewer than three fields throws.
		String[] components = data.split(";");
		for(String comp : components) {
			//break down
			String[] substrings = comp.split(":");
			String file = substrings[0];
			String basec = substrings[1];
			String acc =  substrings[2];

			if(file.equals("base")) {
				setBaseColor(Integer.parseInt(basec));
				setAccentColor(Integer.parseInt(acc));

				/* select always the first item of base layer */
				Layer base = mLayersByName.get(file);
				base.addActiveItem(base.getItemList().get(0));
			} else {
				// e.g. ears/right.png
				String[] secondarySubst = file.split("/");
				String layerId = secondarySubst[0];
				String itemId = secondarySubst[1];
				// Removes the ".png" suffix, e.g. "ears/right.png" gives layer "ears" and item
				// "right".
				itemId = itemId.substring(0, itemId.length() - 4);

				if (mLayersByName.get(layerId) != null && mItemsByName.get(itemId) != null) {

					Layer l = mLayersByName.get(layerId);
					LayerItem i = mItemsByName.get(itemId);

					l.addActiveItem(i);
					i.setBaseColor(Integer.parseInt(basec));
					i.setAccentColor(Integer.parseInt(acc));

				} else if (comp.contains("/invis")) {
					/* select the first item of the layer */
					Layer base = mLayersByName.get(layerId);
					base.addActiveItem(base.getItemList().get(0));
					base.setBaseColor(Integer.parseInt(basec));
					base.setAccentColor(Integer.parseInt(acc));
				}
			}
		}
	}

	public String getAvatarSaveString() {
		String output = "base:" + mBaseColor + ":" + mAccentColor + ";";

		// take objects, get item by drawil, write to list/stream
		for(Layer l : mLayers) {
			// The base layer is skipped here because its colors were already written first as the
			// avatar's own.
			if(l.name.equals("base")) continue;
			for(LayerItem item : l.getItemsToDraw()) {

				// section by layername/itemname
				// or basec:accent
				output = output + item.name + ":";
				// get colors
				output = output + item.mBaseColor + ":";
				output = output + item.mAccentColor;
				// seperator for next items
				output = output + ";";
			}
		}
		return output;
	}

	/**
	 * - copy a resource stream (like returned by openRawResource()) to the app internal directory
	 *
	 * @param context
	 * @param resourceId
	 * @param endPath
	 */
	private static void copyResourceToFilesDir(Context context, int resourceId, String endPath) {
		String path = context.getFilesDir() + endPath; // has to beggin with '/

		try {
			Resources res = context.getResources();
			InputStream ins = res.openRawResource(resourceId);

			OutputStream outs = new FileOutputStream(path);

			// transfer bytes from in to out
			byte[] buffer = new byte[1024];
			int length;
			try {
				while ((length = ins.read(buffer)) > 0) {
					outs.write(buffer, 0, length);
				}
			} finally {
				ins.close();
				outs.close();
			}

		} catch (FileNotFoundException e) {

			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void generateImage() {
		RectF position = new RectF();

		mBitmap.eraseColor(Color.TRANSPARENT);
		mCanvas = new Canvas(mBitmap);
		for(int i : mLayerIndexes) {
			Layer l = mLayersByIndex.get(i);
			if(l.isHidden()) continue;
			for(LayerItem item : l.getItemsToDraw()) {
				if (item.isInvisible()) continue;
				Bitmap itemBitmap = null;
				// A view's drawable is used as is, already colored. Otherwise the source bitmap is
				// recolored from the default colors to the item's colors.
				if (item.mView != null && item.mView.getDrawable() != null) {
					itemBitmap = ((BitmapDrawable)item.mView.getDrawable()).getBitmap();
				} else {
					Bitmap image = item.getBitmap();
					int accentColor = item.getAccentColor();
					int baseColor = item.getBaseColor();
					itemBitmap = replaceColor(image, mDefaultBaseColor, baseColor, mDefaultAccentColor, accentColor);
				}

				if (itemBitmap == null) continue;
				if (!item.isFullscreen) {
					// An xLeft of 0 centers the bitmap on the layer point. For a layer at
					// (500,300) and a 200x100 bitmap, this gives (400,250)-(600,350), shifted down
					// by the height adjustment.
					if (item.xLeft == 0) {
						position.set(l.getX() - itemBitmap.getWidth() / 2, l.getY() - itemBitmap.getHeight() / 2 + mHeightAdjust,
								l.getX() + itemBitmap.getWidth() / 2, l.getY()
										+ itemBitmap.getHeight() / 2 + mHeightAdjust);
					} else {
						position.set(item.xLeft, item.yTop + mHeightAdjust, item.xRight, item.yBottom + mHeightAdjust);
					}
				} else {
					// Fullscreen items fill the canvas and ignore the height adjustment.
					position.set(0, 0, mCanvas.getWidth(), mCanvas.getHeight());
				}
				mCanvas.drawBitmap(itemBitmap, null, position, null);
			}
		}
		// Marks the current layer as the one used in the last render.
		mLastUsedLayer = mCurrentLayer;

	}

	public void drawFull(Bitmap bm) {
		RectF position = new RectF();
		position.set(0, 0, mCanvas.getWidth(), mCanvas.getHeight());
		mCanvas.drawBitmap(bm, null, position, null);
	}

	@Override
	public Bitmap getBitmap() {
		return mBitmap;
	}

	public Bitmap getPortrait() {
        // crop to 2/3 of the height and 4/5 of the width, starting at a tenth from the top left
		int new_h = Math.round(mBitmap.getHeight() * 2/3.0f);
		int new_w = Math.round(mBitmap.getWidth() * 4/5.0f);
		Bitmap bm = Bitmap.createBitmap(new_w, new_h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		RectF position = new RectF();
		position.set(0, 0, canvas.getWidth(), canvas.getHeight());
		Rect src = new Rect();
		src.set(Math.round(mBitmap.getWidth()/10.0f),
				Math.round(mBitmap.getHeight()/10.0f),
				Math.round(mBitmap.getWidth()/10.0f + new_w),
				Math.round(mBitmap.getHeight()/10.0f + new_h));
		canvas.drawBitmap(mBitmap, src, position, null);
		return bm;
	}

	public Collection<Layer> getLayers() {
		return mLayersByName.values();
	}

	/**
	 *
	 * @param layer
	 * @return
	 */
	public Layer getLayerbyName(String layer) {
		return mLayersByName.get(layer);
	}

	/**
	 * Get list of items belonging to specific layer
	 */
	public ArrayList<LayerItem> getLayerItems(String layer) {
		return mLayersByName.get(layer).getItemList();
	}

	/**
	 * adds the item to the layer's drawn items and makes that layer the current one
	 * @param what
	 * @param attr
	 */
	public void setDrawItemforLayer(Layer what, LayerItem attr) {
		what.addActiveItem(attr);
		mCurrentLayer = what;
	}

	public void generateImageinBackground(Runnable r) {
        new AsyncTask<Void, String, String>() {

            @Override
            protected void onPreExecute() {}

            @Override
            protected String doInBackground(Void... params) {
                // The same lock is held while saving, so mBitmap is not redrawn during
                // compression. isRendering reports this lock.
                mRenderLock.lock();
                generateImage();
                mRenderLock.unlock();
                return "";
            }

            @Override
            protected void onPostExecute(String result) {

                if(r != null) {
                    // onPostExecute runs on the main thread after rendering has finished.
                    r.run();
                }
            }
        }.execute(null, null, null);
    }

	/**
	 * Saves the avatar image as PNG without watermark.
	 * @param url
	 * @return boolean if image get stheld
	 */
	public boolean saveImage(Uri url) {
		return savePNGImage(url, false);
	}

	public boolean savePNGImage(Uri url, Boolean withWatermark) {
		return saveImage(url, withWatermark, Bitmap.CompressFormat.PNG, mBitmap);
	}

	public boolean saveJPGImage (Uri url,
								 Boolean withWatermark) {
		return saveImage(url, withWatermark, Bitmap.CompressFormat.JPEG, mBitmap);
	}


	/**
	 * Exports the export bitmap (or the avatar image, if none is set) in JPG format and clears
	 * the export bitmap afterwards.
	 *
	 * @param url
	 * @param withWatermark
	 * @return
	 */
	public boolean exportJPGImage (Uri url, Boolean withWatermark) {
		// The export bitmap is used only once and is cleared after every export.
		if(mExportBitmap == null) mExportBitmap = mBitmap;
		Boolean result = saveImage(url, withWatermark, Bitmap.CompressFormat.JPEG, mExportBitmap);
		mExportBitmap = null;
		return result;
	}

	/**
	 * Save imges at given url.
	 *
	 * @param url
	 * @return boolean if image get stheld
	 */
	public boolean saveImage(Uri url, Boolean withWatermark, Bitmap.CompressFormat format, Bitmap bitmap) {
		mRenderLock.lock();
		OutputStream out = null;
		if(mWatermark == null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Disables density scaling, so the watermark keeps its pixel size.
			opts.inScaled = false;
			mWatermark = BitmapFactory.decodeResource(mCon.getResources(), R.drawable.wasserzeichen, opts);
		}
		if(withWatermark) {
			Bitmap new_bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(new_bitmap);
			RectF position = new RectF();
			position.set(0, 0, canvas.getWidth(), canvas.getHeight());
			canvas.drawBitmap(bitmap, null, position, null);
			// A watermark that fits is stretched over the whole image. A larger one is shrunk with
			// its aspect kept and placed at the top center; e.g. 2000x500 on 1081x1081 becomes
			// 1081x270 at x 0.
			Bitmap scaledWatermark = mWatermark;
			int new_bw = new_bitmap.getWidth(), new_bh = new_bitmap.getHeight();
			if(mWatermark.getWidth() > new_bw || mWatermark.getHeight() > new_bh) {
				float watermark_aspect = mWatermark.getWidth() / (float) mWatermark.getHeight();
				if (new_bw / (float) new_bh > watermark_aspect) {
					new_bw = (int) (new_bh * watermark_aspect);
				} else {
					new_bh = (int) (new_bw / watermark_aspect);
				}
				scaledWatermark = Bitmap.createScaledBitmap(mWatermark, new_bw, new_bh, true);
				int x_offset = Math.round((new_bitmap.getWidth() - new_bw)/2.0f);
				position.set(x_offset, 0, new_bitmap.getWidth() - x_offset, new_bh);
			}
			canvas.drawBitmap(scaledWatermark, null, position, null);
			bitmap = new_bitmap;
		}
		try {
			out = mCon.getContentResolver().openOutputStream(url);
		} catch (IOException e) {
		}

		// fall back to a plain file path, if the content resolver gave no stream.
		if(out == null) {
			File f = new File(url.getPath());
			if(!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e) {
					mRenderLock.unlock();
					return false;
				}
			}
			try {
				out = new FileOutputStream(f);
			} catch (IOException e) {
				mRenderLock.unlock();
				return false;
			}
		}

		try {
			// Quality 90 applies to JPEG only; PNG is lossless and ignores it.
			bitmap.compress(format, 90, out);
			out.flush();
			out.close();
		} catch(IOException e) {
			try {
				out.close();
			} catch (IOException e2) {
			}
			mRenderLock.unlock();
			return false;
		}
		mRenderLock.unlock();
		return true;
	}

	public void setView(View v) {
		mView = v;
		computeScaleFactor();
	}

	/**
	 * randomize avatar meaning: pick a random item without pack for every layer.
	 */
	public void randomize() {
		Random rnd = new Random();
		for(Layer l: mLayers) {
			// Every layer needs at least one item without a pack for this loop to end. An empty
			// layer makes nextInt throw.
			int index = rnd.nextInt(l.size());
			while(l.getItemList().get(index).hasPack()) {
				index = rnd.nextInt(l.size());
			}
			l.addActiveItem(l.getItemList().get(index));

		}
	}

	public boolean isRendering() {
		return mRenderLock.isLocked();
	}

	public void setExportBitmap(Bitmap exportBitmap) {
		mExportBitmap = exportBitmap;
	}

	public int getItemCount() {
		return mItemCount;
	}

	public static int getWidth() {
		return mBitmapWidth;
	}

	public int getHeight() {
		return mBitmapHeight;
	}

	private LayerItem getItemforCoordinates(int x, int y) {
		LayerItem layerItem = null;
		// topmost layer first; index 0 (background) is skipped
		for(int i = mLayerIndexes.size() - 1; i > 0; --i) {
			Layer l = mLayersByIndex.get(mLayerIndexes.get(i));
			// The base layer has index 0, so it sits in the middle of the sorted list rather than
			// at its start; it is skipped by name so a tap goes to the layers below it.
			if(l.name.equals("base")) continue;
			layerItem = l.getItemForCoordinates(x, y);
			if(layerItem != null) {
				break;
			}
		}
		return layerItem;
	}
}
