/*
 * Builds and runs the export dialog for an avatar: it offers the full figure or the portrait, plus
 * a choice of with or without watermark, then either shares a JPEG through an app chooser or opens
 * a document picker to save one. The avatar's withWaterMark flag and mExportBitmap carry the
 * user's picks through to the export. Choosing no watermark without the no-ads purchase loads a
 * rewarded ad, and Share or Save then plays it and exports only inside the reward callback. The
 * preview images are filled in once the avatar finishes rendering in the background.
 */
package net.welnevel.avatarchidragon.appmain;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.io.File;
import java.io.IOException;

public class AvatarExportDialog
{
    private final AlertDialog mDialog;
    /**
     * Activity used for inflation, the purchase check, ad loading and showing, and starting the
     * share and save intents.
     */
    private final AvatarCreatorActivity mCon;
    private final ConstraintLayout mView;
    private final ImageButton fullAvatar;
    private final ImageButton portrait;
    private final ImageView watermark;
    private final ImageButton noWatermark;
    private final Avatar mAvatar;
    /**
     * Bitmap handed to the avatar just before export; set to the full avatar when images arrive
     * and switched by the two preview buttons.
     */
    private Bitmap mExportBitmap;
    private ImageButton mLoadingSpinner;
    /**
     * True when the no-ads purchase is owned; then the watermark starts off and every export skips
     * the ad.
     */
    private boolean mNoAds = false;

    /**
     * Stays null until the user asks for no watermark, and is reset to null after a failed load so
     * that a later click can try again.
     */
    private RewardedAd rewardedAd;

    public AvatarExportDialog(Avatar ava, AvatarCreatorActivity con) {
        mCon = con;
        mAvatar = ava;
        //generate images in background
        ava.generateImageinBackground(new Runnable() {
                @Override
                public void run() {
                    setImages();
                }
            });
        // Watermark on is the default for users without the purchase; it is overridden just below
        // when the purchase is found.
        ava.withWaterMark = true;
        // standard dialog building
        AlertDialog.Builder builder = new AlertDialog.Builder(con);
        LayoutInflater inflater = con.getLayoutInflater();
        PurchasesController pc = new PurchasesController(mCon);
        mNoAds = pc.noAdsPurchased();
        mView = (ConstraintLayout)inflater.inflate(R.layout.avatar_export_dialog, null);
        //nullify watermark if has 'no ads' purchase
        if (mNoAds) {
            ava.withWaterMark = false;
            mView.findViewById(R.id.adverttext).setVisibility(View.INVISIBLE);
        }
        // AlertDialog dismisses itself after any of these three buttons, so the dialog closes
        // whether the user shares, saves or cancels.
        builder.setView(mView)
            .setPositiveButton(R.string.share, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            doExport();
                        }
                    } )
            .setNeutralButton(R.string.save_to_file, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            doSave();
                        }
                    })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            //nothing
                        }
                    } );

        mDialog = builder.create();
        //get buttons
        fullAvatar = mView.findViewById(R.id.fullAvatar);
        portrait = mView.findViewById(R.id.portrait);
        watermark = mView.findViewById(R.id.withWatermark);
        noWatermark = mView.findViewById(R.id.noWatermark);
        mLoadingSpinner = mView.findViewById(R.id.busyanimation);
        
        // Listeners are attached only after every button field is assigned, since each handler
        // reaches the other buttons.
        setListeners();
        //initialize ad objects
        rewardedAd = null;
    }

    /**
     * The two image buttons act as a radio pair: a click resets the other button's background,
     * highlights itself and copies its shown bitmap into mExportBitmap.
     */
    private void setListeners() {
        // set click listeners
        fullAvatar.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    portrait.setBackgroundResource(R.drawable.button_corners);
                    v.setBackgroundResource(R.drawable.button_corners_focused);
                    // setImageBitmap in setImages wraps the image in a BitmapDrawable, which is
                    // why this cast holds once images are set.
                    mExportBitmap = ((BitmapDrawable)fullAvatar.getDrawable()).getBitmap();
                }
            });
        portrait.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    fullAvatar.setBackgroundResource(R.drawable.button_corners);
                    v.setBackgroundResource(R.drawable.button_corners_focused);
                    mExportBitmap = ((BitmapDrawable)portrait.getDrawable()).getBitmap();
                }
            });
        watermark.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    noAdButtonClick(v);
                }
            });
        noWatermark.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    adButtonClick(v);
                }
            });
    }

    /**
     * Selects the watermarked option by highlighting the parent of the clicked image, since the
     * watermark preview sits inside a container; also reused after a failed ad load to fall back
     * to the watermark.
     */
    private void noAdButtonClick(View v) {
        noWatermark.setBackgroundResource(R.drawable.button_corners);
        ((View)v.getParent()).setBackgroundResource(R.drawable.button_corners_focused);
        mAvatar.withWaterMark = true;
    }

    /**
     * Selects the unwatermarked option and starts loading an ad so it can be ready by the time the
     * user shares or saves.
     */
    private void adButtonClick(View v) {
        ((View)watermark.getParent()).setBackgroundResource(R.drawable.button_corners);
        v.setBackgroundResource(R.drawable.button_corners_focused);
        mAvatar.withWaterMark = false;
        loadAnAd();
    }

    /**
     * Loads at most one ad at a time: a repeat click while one is loading or loaded does nothing,
     * and purchasers never load one. While loading, Share and Save are hidden and disabled and the
     * spinner turns, so no export can start before the ad is ready; both callbacks restore the
     * buttons.
     */
    private void loadAnAd() {
        if (rewardedAd == null && ! mNoAds) {
            hideButtons();
            mLoadingSpinner.setVisibility(View.VISIBLE);
            mLoadingSpinner.startAnimation(AnimationUtils.loadAnimation(mCon, R.anim.rotate));
            rewardedAd = new RewardedAd(mCon,
                                        "ca-app-pub-0000000000000000/0000000000");
            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {
                    // Ad successfully loaded.
                    showButtons();
                    // Hides a no-connection notice left over from an earlier failed attempt.
                    mDialog.findViewById(R.id.noConnection).setVisibility(View.INVISIBLE);
                }

                @Override
                public void onRewardedAdFailedToLoad(int errorCode) {
                    // Ad failed to load.
                    showButtons();
                    // Falls back to the watermarked option so the next Share or Save exports
                    // straight away without needing an ad.
                    noAdButtonClick(mDialog.findViewById(R.id.withWatermark));
                    // Clearing the reference lets the next no-watermark click try loading again.
                    rewardedAd = null;
                    mDialog.findViewById(R.id.noConnection).setVisibility(View.VISIBLE);
                }
            };
            rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        }
    }

    /**
     * AlertDialog creates its buttons only when shown; this runs only from clicks inside the
     * visible dialog, so getButton finds them.
     */
    private void hideButtons() {
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
        mDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
        mDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
        
    }

    /**
     * Undoes hideButtons and stops the rotation that loadAnAd started on the spinner.
     */
    private void showButtons() {
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        mDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
        mDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
        mLoadingSpinner.setVisibility(View.INVISIBLE);
        mLoadingSpinner.clearAnimation();
    }
    

    /**
     * Runs when background rendering completes; every preview except the portrait button shows the
     * full avatar, which also becomes the default export image.
     */
    private void setImages() {
        //set button images
        Bitmap fb = mAvatar.getBitmap();
        Bitmap pb = mAvatar.getPortrait();
        mExportBitmap = fb;
        fullAvatar.setImageBitmap(fb);
        portrait.setImageBitmap(pb);
        watermark.setImageBitmap(fb);
        noWatermark.setImageBitmap(fb);
    }
    
    /**
     * Shares at once when the watermark is on or ads are removed. Otherwise sharing happens only
     * inside onUserEarnedReward, so closing the ad early shares nothing, and if the ad has not
     * loaded the click does nothing.
     */
    private void doExport() {
        if (mAvatar.withWaterMark || mNoAds) {
            shareFile();
        } else { 
            if (rewardedAd.isLoaded()) {
                RewardedAdCallback adCallback = new RewardedAdCallback() {
                    @Override
                    public void onRewardedAdOpened() {
                        // Ad opened.
                    }

                    @Override
                    public void onRewardedAdClosed() {
                        // Ad closed.
                    }

                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem reward) {
                        // User earned reward.
                        shareFile();
                    }

                    @Override
                    public void onRewardedAdFailedToShow(int errorCode) {
                        // Ad failed to display.
                        showError();
                    }
                };
                // The activity hosts the full-screen ad while it plays.
                rewardedAd.show(mCon, adCallback);
            }
        }
    }
    
    /**
     * Same gate as doExport, ending in saveFile instead of shareFile.
     */
    private void doSave() {
        if (mAvatar.withWaterMark || mNoAds) {
            saveFile();
        } else { 
            if (rewardedAd.isLoaded()) {
                RewardedAdCallback adCallback = new RewardedAdCallback() {
                    @Override
                    public void onRewardedAdOpened() {
                        // Ad opened.
                    }

                    @Override
                    public void onRewardedAdClosed() {
                        // Ad closed.
                    }

                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem reward) {
                        // User earned reward.
                        saveFile();
                    }

                    @Override
                    public void onRewardedAdFailedToShow(int errorCode) {
                        // Ad failed to display.
                        showError();
                    }
                };
                rewardedAd.show(mCon, adCallback);
            }
        }
    }
    
    /**
     * Shown when a loaded ad can't be displayed; the export is skipped in that case.
     */
    private void showError() {
        String message = mCon.getResources().getString(R.string.adload_went_wrong);
        Toast.makeText(mCon, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The bitmap is handed to the avatar before the picker opens; the picked location comes back
     * to the activity under REQUEST_SAVE_FILE, and this method writes no bytes itself.
     */
    private void saveFile() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/jpg");
        intent.putExtra(Intent.EXTRA_TITLE, "Character-DDS.jpg");
        mAvatar.setExportBitmap(mExportBitmap);
        mCon.startActivityForResult(intent, AvatarCreatorActivity.REQUEST_SAVE_FILE);
    }
    
    /**
     * Writes the JPEG under one fixed name in the app's private exports folder, replacing the
     * previous share, then wraps it in a content URI through FileProvider so the receiving app can
     * read it via the granted read permission. The chooser opens only when some app handles
     * ACTION_SEND for images.
     */
    private void shareFile() {
        File exportDir = new File(mCon.getFilesDir(), "exports");
        if (! exportDir.exists())
            exportDir.mkdirs();
        File export = new File(exportDir, "MyFurryCharacter.jpg");
        if (! export.exists())
            try {
                export.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        mAvatar.setExportBitmap(mExportBitmap);
        // The watermark flag passed here is the user's final choice, which a failed ad load may
        // have switched back on.
        mAvatar.exportJPGImage(Uri.fromFile(export), mAvatar.withWaterMark);
        // The authority string must match the FileProvider declared by the app, or getUriForFile
        // throws.
        Uri exportUri = FileProvider.getUriForFile(mCon, "net.welnevel.avatarchidragon", export);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, exportUri);
        intent.setType("image/jpg");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(mCon.getPackageManager()) != null) {
            mCon.startActivity(Intent.createChooser(intent, mCon.getResources().getText(R.string.share)));
        }
    }
    /**
     * Must be called to display the dialog; the Share and Save button handling relies on the
     * dialog having been shown.
     */
    public void show() {
        mDialog.show();
    }
}
