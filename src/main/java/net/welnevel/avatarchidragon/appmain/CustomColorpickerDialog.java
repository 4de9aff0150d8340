/*
 * Shows a color picker dialog for editing a Colorable's base and accent colors, with a live
 * preview of its bitmap. The constructor copies the current colors into working fields, rearranges
 * the library dialog's content (preview, palette switcher, slot buttons, history rows), wires
 * listeners and shows it. Picker events write color, point and brightness into the slot of the
 * active button and recolor the preview. Confirm either clears or writes each slot to the
 * Colorable, updates it and pushes the chosen colors into a three-entry history in shared
 * preferences.
 */
package net.welnevel.avatarchidragon.appmain;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;
import com.skydoves.colorpickerview.preference.ColorPickerPreferenceManager;

public class CustomColorpickerDialog{

	/**
	 * Preference key for whether the round HSV palette is used; read in the constructor and
	 * toggled by changeColorPalette.
	 */
	private final String mColorPickerSaveLoc = "colorpicker_roundpicker";

	/**
	 * Working copies of the two slots; they reach the Colorable only when the dialog is confirmed.
	 */
	private Point mDialogBasePoint, mDialogAccentPoint;
	/**
	 * Selector point seen by the previous picker event, used to tell a brightness-slider change
	 * from a new palette pick.
	 */
	private Point mLastPoint;
	private float mDialogBaseBrightness, mDialogAccentBrightness;
	private int mDialogBaseColor = 0, mDialogAccentColor = 0;
	/**
	 * Shared scratch array for every colorToHSV call; only index 2, the value component, is read
	 * afterwards.
	 */
	float[] hsv = new float[3];
	/**
	 * Set by the clear buttons and reset whenever a new color is chosen for that slot; on confirm
	 * a set flag clears the slot instead of storing its color.
	 */
	private boolean clearBase, clearAccent;
	/**
	 * Source image for the preview; each recolor starts from this bitmap, not from the last
	 * recolored one.
	 */
	private Bitmap mBitmap;
	private Colorable mCol;
	private AvatarCreatorActivity mCon;
	private Avatar mAvatar;
	private ColorPickerDialog.Builder mDiag;
	private LinearLayout mPickContent, mPreviousBaseColorButtons, mPreviousAccentColorButtons;
	private ImageView mIView;
	private ColorPickerView mColPick;
	private View mColorButtons; 
	private SharedPreferences prefs;
	private boolean use_aa;
	private boolean isRoundPalette = false;

	private final ImageButton mBaseButton, mAccentButton, mPaletteSwitcher, mClearBaseButton, mClearAccentButton;
	/**
	 * Decides which slot picker events edit; starts on the base button.
	 */
	private ImageButton mActiveButton;

	public CustomColorpickerDialog(final Colorable col, final Bitmap bmap, Context ctx, Avatar avatar, String dialogTitle) {

		// The context must be an AvatarCreatorActivity or this cast throws ClassCastException.
		mCon = (AvatarCreatorActivity) ctx;
		mAvatar = avatar;
		mBitmap = bmap;
		mCol = col;
		
		// Loaded before the dialog is built so updateButtons and the selector seeding below have
		// colors and points to use.
		loadBaseColor(mCol);
		loadAccentColor(mCol);

		prefs = PreferenceManager.getDefaultSharedPreferences(mCon);
		// Defaults to true; passed negated to Colorable.replaceColor.
		use_aa = prefs.getBoolean("aa_colorpicker", true);

		mDiag = new ColorPickerDialog.Builder(mCon)
		.setTitle(dialogTitle)
		.setPreferenceName("MAvatarColorPicker")
		.setPositiveButton(ctx.getString(R.string.confirm), new ColorEnvelopeListener() {
			@Override
			public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
				mCon.hide();
				// A clear flag wins over the slot's dialog color, which is then not written.
				if(clearBase) {
					mCol.clearBaseColor();
				} else {
					mCol.setBaseColor(mDialogBaseColor);
					mCol.setBasePoint(mDialogBasePoint);
				}
				if(clearAccent) {
					mCol.clearAccentColor();
				} else {
					mCol.setAccentColor(mDialogAccentColor);
					mCol.setAccentPoint(mDialogAccentPoint);
				}
				mCol.update();
				// The history records the dialog colors even for a cleared slot, which then hold
				// the parent or default color loaded by the clear button.
				savePreviousColors();
			}
		})
		.setNegativeButton(mCon.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mCon.hide();
				dialog.dismiss();
			}
		})
		.attachAlphaSlideBar(false) // disable alpha slide bar
		.attachBrightnessSlideBar(true);  // enable the brightness slide bar
		mColPick = mDiag.getColorPickerView();

		// Assumes the picker's grandparent is the LinearLayout holding the dialog content; the
		// child indices used below depend on that layout.
		mPickContent = (LinearLayout) mColPick.getParent().getParent();

		// When false the image palette is set; when true the picker keeps its own default palette.
		isRoundPalette = prefs.getBoolean(mColorPickerSaveLoc, false);
		if (!isRoundPalette) {
			mColPick.setPaletteDrawable(ctx.getResources().getDrawable(R.drawable.farbpalette));
		}

		// set the displayed image:
		mIView = new ImageView(mCon.getApplicationContext());
		// A supplied bitmap is shown as given; otherwise the Colorable's bitmap is scaled to 600
		// px wide.
		if(mBitmap != null)
			mIView.setImageBitmap(mBitmap);
		else {
			Bitmap tmpBmap = mCol.getBitmap();
			// Example: 400x100 has height under 150, so scale 4 gives 600x400; 500x250 gives
			// 600x500; anything over 600 on either side becomes 600x600.
			if(tmpBmap.getHeight() > 600 || tmpBmap.getWidth() > 600) // downscale to 600x600 px
				mBitmap = Colorable.resize(tmpBmap, 600, 600);
			else { // 600 px wide, small images get a taller height
				int heightScale = 1;
				if(tmpBmap.getHeight() < 150)
					heightScale = 4;
				else if(tmpBmap.getHeight() < 300)
					heightScale = 2;
				mBitmap = Colorable.resize(tmpBmap, 600, heightScale * tmpBmap.getHeight());
			}
			mIView.setImageBitmap(mBitmap);
		}
		LayoutInflater inflater = mCon.getLayoutInflater();
		// Index 0 puts the preview above everything else.
		mPickContent.addView(mIView,0);


		LinearLayout layoutPaletteSwitcher = (LinearLayout)inflater.inflate(R.layout.paletteswitcher, null);
		mPaletteSwitcher = layoutPaletteSwitcher.findViewById(R.id.paletteSwitchButton);

		mPickContent.addView(layoutPaletteSwitcher, 1);

		// move the palette next to the palette switch button
		View palette = mPickContent.getChildAt(2);
		mPickContent.removeViewAt(2);
		// After inserting at 0 and 1, the child that was first in the content sits at 2; it is
		// moved into the switcher row beside the button.
		layoutPaletteSwitcher.addView(palette, 1);

		mColorButtons = inflater.inflate(R.layout.color_picker_buttons,null);
		mPickContent.addView(mColorButtons);

		mBaseButton = mColorButtons.findViewById(R.id.baseColorButton);
		mAccentButton = mColorButtons.findViewById(R.id.accentColorButton);
		mActiveButton = mBaseButton;
		mClearBaseButton = mColorButtons.findViewById(R.id.baseClearButton);
		mClearAccentButton = mColorButtons.findViewById(R.id.accentClearButton);

		// 120 dp converted for this screen, e.g. 240 px at density 2.0.
		ViewGroup.LayoutParams params = mColPick.getLayoutParams();
		// Changes the height to the specified *dp*
		params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, 
				ctx.getResources().getDisplayMetrics());
		mColPick.setLayoutParams(params);

		setListeners();
		updateButtons();

		// Uses the same preference name as setPreferenceName so the selector opens on the saved
		// base point.
		if(mDialogBasePoint != null)
			ColorPickerPreferenceManager.getInstance(mCon).setSelectorPosition("MAvatarColorPicker", mDialogBasePoint);

		mPreviousBaseColorButtons = mColorButtons.findViewById( R.id.baseButtons );
		mPreviousAccentColorButtons = mColorButtons.findViewById( R.id.accentButtons );
		loadPreviousColors();

		// Only parts other than the avatar lose accent controls when they have no accent color.
		if(mCol != mAvatar) {
			if(!mCol.containsAccentColor())
				disableAccentColor();
		}

		mDiag.show();
	}

	/**
	 * Keeps three entries per slot under keys 0 to 2, with 2 newest. If the color differs from
	 * entry 2, entries shift down and it becomes entry 2: [A,B,C] plus D gives [B,C,D], while
	 * choosing C again changes nothing. Only the newest entry is compared, so a color equal to
	 * entry 0 or 1 is still added.
	 */
	private void savePreviousColors() {
		SharedPreferences.Editor editor = prefs.edit();
		int defaultColor = 0; 

		if(mDialogBaseColor != prefs.getInt("PreviousBaseColor2",defaultColor)) {
			for(int i = 0; i < 2; i++)
				editor.putInt("PreviousBaseColor" + i, prefs.getInt("PreviousBaseColor" + (i+1), defaultColor));
			editor.putInt("PreviousBaseColor2", mDialogBaseColor);
		}
		if(mDialogAccentColor != prefs.getInt("PreviousAccentColor2",defaultColor)) {
			for(int i = 0; i < 2; i++)
				editor.putInt("PreviousAccentColor" + i, prefs.getInt("PreviousAccentColor" + (i+1), defaultColor));
			editor.putInt("PreviousAccentColor2", mDialogAccentColor);
		}
		// commit writes synchronously before the dialog closes.
		editor.commit();
	}

	private void loadPreviousColors() {
		int defaultColor = 0; 


		// Assumes each history row has at least three children; child i shows key i and keeps the
		// color int in its tag for the click handler.
		for(int i = 0; i < 3; i++) {
			int savedColor = prefs.getInt("PreviousBaseColor" + i, defaultColor);
			mPreviousBaseColorButtons.getChildAt(i).setBackgroundColor(savedColor);
			mPreviousBaseColorButtons.getChildAt(i).setTag(savedColor);
			mPreviousBaseColorButtons.getChildAt(i).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) { loadPreviousBaseColor(v); }
			});
		}
		for(int i = 0; i < 3; i++) {
			int savedColor = prefs.getInt("PreviousAccentColor" + i, defaultColor);
			mPreviousAccentColorButtons.getChildAt(i).setBackgroundColor(savedColor);
			mPreviousAccentColorButtons.getChildAt(i).setTag(savedColor);
			mPreviousAccentColorButtons.getChildAt(i).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) { loadPreviousAccentColor(v); }
			});
		}
	}

	private void loadPreviousBaseColor(View v) {

		// The selector point is not changed, so updateButtons moves the selector back to the
		// slot's old point, passing the loaded color.
		setBasecolor((Integer)v.getTag());
	}

	private void setBasecolor(int basecolor) {
		clearBase = false;
		mDialogBaseColor = basecolor;
		// Brightness is taken from the HSV value so the slider matches the loaded color.
		Color.colorToHSV(mDialogBaseColor, hsv);
		mDialogBaseBrightness = hsv[2];
		updateButtons();
	}

	private void loadPreviousAccentColor(View v) {
		setAccentcolor((Integer)v.getTag());
	}

	private void setAccentcolor(int accentcolor) {
		clearAccent = false;
		mDialogAccentColor = accentcolor;
		Color.colorToHSV(mDialogAccentColor, hsv);
		mDialogAccentBrightness = hsv[2];
		updateButtons();
	}

	/**
	 * Dims the accent controls to 10% alpha and removes their click listeners, including every
	 * history button in the row.
	 */
	private void disableAccentColor() {
		mAccentButton.setOnClickListener(null);
		mClearAccentButton.setOnClickListener(null);
		mClearAccentButton.setAlpha(0.1f);
		mAccentButton.setAlpha(0.1f);
		mPreviousAccentColorButtons.setAlpha(0.1f);
		for(int i = 0; i < mPreviousAccentColorButtons.getChildCount(); i++) {
			mPreviousAccentColorButtons.getChildAt(i).setOnClickListener(null);
		}
	}

	/**
	 * Highlights the active button's frame and resets the other's; the slider and selector move
	 * only when the active slot has a point.
	 */
	private void updateButtons() {
		mBaseButton.setBackgroundColor(mDialogBaseColor);
		mAccentButton.setBackgroundColor(mDialogAccentColor);


		((View)mActiveButton.getParent()).setBackground(mCon.getResources().getDrawable(R.drawable.button_corners_focused));

		if(mActiveButton == mBaseButton) {
			( (View)mAccentButton.getParent()).setBackground(mCon.getResources().getDrawable(R.drawable.button_corners));

			if(mDialogBasePoint != null) {
				mColPick.getBrightnessSlider().setSelectorPosition(mDialogBaseBrightness);
				mColPick.moveSelectorPoint(mDialogBasePoint.x, mDialogBasePoint.y, mDialogBaseColor);
			}
		} else {
			((View) mBaseButton.getParent()).setBackground(mCon.getResources().getDrawable(R.drawable.button_corners));
			if(mDialogAccentPoint != null) {
				mColPick.getBrightnessSlider().setSelectorPosition(mDialogAccentBrightness);
				mColPick.moveSelectorPoint(mDialogAccentPoint.x, mDialogAccentPoint.y, mDialogAccentColor);
			}
		}
	}

	/**
	 * Toggles between the image palette and the HSV palette and stores the new choice immediately.
	 */
	private void changeColorPalette() {
		if (isRoundPalette) {
			mColPick.setPaletteDrawable(mCon.getResources().getDrawable(R.drawable.farbpalette));
			isRoundPalette = false;
		} else {
			mColPick.setHsvPaletteDrawable();
			isRoundPalette = true;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(mColorPickerSaveLoc,isRoundPalette);
		editor.commit();
	}

	private void setListeners() {

		mPaletteSwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { changeColorPalette();	}
		});

		View.OnClickListener colorButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// v is the base or accent button; switching slots restores that slot's selector
				// and brightness through updateButtons.
				mActiveButton = (ImageButton)v;
				updateButtons();
			}
		};

		mBaseButton.setOnClickListener(colorButtonListener);
		mAccentButton.setOnClickListener(colorButtonListener);

		mClearBaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A part with a parent shows the avatar's color; otherwise the display defaults.
				// The flag is set after loading, so confirm clears the slot rather than storing
				// the shown color.
				if(mCol.hasParent())
					loadBaseColor(mAvatar);
				else
					loadDefaultBase();
				clearBase = true;
				updateButtons();
			}
		});

		mClearAccentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mCol.hasParent())
					loadAccentColor(mAvatar);
				else
					loadDefaultAccent();
				clearAccent = true;
				updateButtons();
			}
		});

		mColPick.setColorListener(new ColorEnvelopeListener() {
			@Override
			public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
				// Events not from the user, such as moveSelectorPoint in updateButtons, skip the
				// slot update but still refresh mLastPoint and the preview.
				if(fromUser) {
					int color;
					// An unchanged point means only the brightness slider moved, so the envelope
					// color is used; a new point takes the palette's pure color and the slider is
					// reset to its value.
					if(mColPick.getSelectedPoint().equals(mLastPoint)) { // Brightness has been changed
						color = envelope.getColor();
					} else { // A new color has been chosen
						color = mColPick.getPureColor();
					}
					Color.colorToHSV(color,hsv);

					if(mActiveButton == mBaseButton) {
						clearBase = false;
						mDialogBaseColor = color;
						mDialogBasePoint = mColPick.getSelectedPoint();
						mDialogBaseBrightness = hsv[2];
					} else {
						clearAccent = false;
						mDialogAccentColor = color;
						mDialogAccentPoint = mColPick.getSelectedPoint();
						mDialogAccentBrightness = hsv[2];
					}
					mActiveButton.setBackgroundColor(color);
					mColPick.getBrightnessSlider().setSelectorPosition(hsv[2]);
				}
				mLastPoint = mColPick.getSelectedPoint();


		        // Replaces the Colorable's default base and accent colors in the source bitmap
		        // with the current dialog colors.
		        Bitmap bmap = Colorable.replaceColor(mBitmap, mCol.mDefaultBaseColor, mDialogBaseColor,
		        		mCol.mDefaultAccentColor, mDialogAccentColor, !use_aa);
				mIView.setImageBitmap(bmap);
			}

		});
	}
	
	/**
	 * Used by the base clear button when the part has no parent.
	 */
	private void loadDefaultBase() {
		mDialogBaseColor = Colorable.mDefaultDisplayBaseColor;
		Color.colorToHSV(mDialogBaseColor,hsv);
		mDialogBaseBrightness = hsv[2];
		mDialogBasePoint = Colorable.mDefaultDisplayBasePoint; 
	}
	
	private void loadDefaultAccent() {
		mDialogAccentColor = Colorable.mDefaultDisplayAccentColor;
		Color.colorToHSV(mDialogAccentColor,hsv);
		mDialogAccentBrightness = hsv[2];
		mDialogAccentPoint = Colorable.mDefaultDisplayAccentPoint; 
	}
	
	
	
	/**
	 * The point may be null, in which case updateButtons leaves the selector where it is.
	 */
	private void loadBaseColor(Colorable col) {
		mDialogBaseColor = col.getBaseColor();
		Color.colorToHSV(mDialogBaseColor,hsv);
		mDialogBaseBrightness = hsv[2];
		mDialogBasePoint = col.getBasePoint();
	}
	
	private void loadAccentColor(Colorable col) {
		mDialogAccentColor = col.getAccentColor();
		Color.colorToHSV(mDialogAccentColor,hsv);
		mDialogAccentBrightness = hsv[2];
		mDialogAccentPoint = col.getAccentPoint();
	}
}
