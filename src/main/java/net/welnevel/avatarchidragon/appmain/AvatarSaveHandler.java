/*
 * Stores avatars in numbered slots: each slot keeps the avatar's save string in the activity's
 * private preferences under "avatarSaveSlot" plus the number, and a PNG preview of the same name
 * in the app's files folder. Whether a slot counts as used depends only on the PNG, so saveToSlot,
 * which writes both, is the call that fills a slot.
 */
package net.welnevel.avatarchidragon.appmain;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;

public class AvatarSaveHandler {
    private Activity mActivity;
	private Avatar mAvatar;
    private Context mContext;

    public AvatarSaveHandler(Avatar ava, Context con, Activity act) {
        mAvatar = ava;
        mContext = con;
        mActivity = act;
    }
    
    /**
     * Leaves mAvatar null; call setAvatar before saving or loading, or saveToSlot and loadSlot
     * return without effect.
     */
    public AvatarSaveHandler(Context con, Activity act) {
        mContext = con;
        mActivity = act;
    }
	
	public void saveToSlotNoimage(int slot) {
		//save the avatar to the given slot
		String saveString = mAvatar.getAvatarSaveString();
        SharedPreferences.Editor editor = mActivity.getPreferences(Activity.MODE_PRIVATE).edit();
        editor.putString("avatarSaveSlot"+slot, saveString);
		editor.commit();
    }
	
	/**
	 * Covers slots 0 to 11 only; higher slot numbers are left untouched.
	 */
	public void clearAllSlots() {
		//for quick disaster
		for (int i = 0; i < 12; i++) {
			if (slotisUsed(i)) {
				clearSlot(i);
			}
		}
	}
	
	/**
	 * Removes the saved string and then the preview; deleting a missing file only returns false,
	 * so clearing an empty slot is harmless.
	 */
	public void clearSlot(int slot) {
        SharedPreferences.Editor editor = mActivity.getPreferences(Activity.MODE_PRIVATE).edit();
        editor.remove("avatarSaveSlot"+slot);
		editor.commit();
		
        File f = new File(mContext.getFilesDir() + "/avatarSaveSlot" + slot +".png");
		f.delete();
	}
	
	public void saveToSlot(int slot) {
		//render image and write string to prefs
		if (mAvatar == null)
			return;
		saveToSlotNoimage(slot);
        File savedImage = new File(mContext.getFilesDir() + "/avatarSaveSlot" + slot +".png");
		mAvatar.saveImage(Uri.fromFile(savedImage));
	}
	
    /**
     * A slot with a string but no PNG counts as empty and is not loaded; a missing key returns the
     * empty default and leaves the avatar unchanged.
     */
    public void loadSlot(int slot) {
		//load from shared preferences into avatar
		if (mAvatar == null)
			return;
		if (! slotisUsed(slot))
			return;
        String saveString = mActivity.getPreferences(Activity.MODE_PRIVATE).getString("avatarSaveSlot" + slot, "");
		if (! saveString.equals(""))
			mAvatar.loadFromString(saveString);
    }
	
	public boolean slotisUsed(int slot) {
		//is used slot
        File f = new File(mContext.getFilesDir() + "/avatarSaveSlot" + slot +".png");
        if (f.exists())
            return true;
        else
            return false;
	}
	
	public Bitmap getSlotImage(int slot) {
        File f = new File(mContext.getFilesDir() + "/avatarSaveSlot" + slot +".png");
        if (f.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inScaled false keeps the decoded preview at its stored pixel size instead of scaling
			// it for screen density.
			options.inScaled = false;
			return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
		} else
			return null;
	}
	
	public void loadSlotImage(int slot, ImageView img) {
		if (! slotisUsed(slot))
			return;
		img.setImageBitmap(getSlotImage(slot));
		img.invalidate();
	}
	
	public void setAvatar(Avatar ava) {
		mAvatar = ava;
	}
}
