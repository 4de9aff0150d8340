/*
 * Home screen of the app. It shows the avatar saved in slot 0, or a default image, on the central
 * button, and loops two logo animations. It prepares the avatar zip data on a background thread,
 * shows first-start toasts once, and opens the creator, settings, info and purchase screens.
 * startCreator clears the animations before the shared-element transition, and onResume reloads
 * the image and restarts them when the user comes back.
 */
package net.welnevel.avatarchidragon.appmain;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    /**
     * Package-private view that is the shared element passed into the creator's transition in
     * startCreator.
     */
    ImageView mAvatarView;
    private ImageView mLogosterne;
    private ImageView mLogo;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so its delayed runnables may show toasts.
     */
    final Handler handler = new Handler();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.mainactivity);
        mAvatarView = this.findViewById(R.id.avatarMakerButton);
        // Placeholder only; updateAvatarImage on the next line replaces it with the saved bitmap
        // or the default.
        mAvatarView.setImageDrawable(getResources().getDrawable(R.drawable.beispielavatar));
        updateAvatarImage();

        mLogosterne = this.findViewById(R.id.logosterne);
        mLogo = this.findViewById(R.id.logo);

        // Both logo views must be looked up before this call, since startAnimations dereferences
        // them.
        startAnimations();

        prepareAvatarLoading();

        firstStartDialog();

        checkPurchases();
    }

    private void checkPurchases() {
        PurchasesController ps = new PurchasesController(this);
        ps.startGPlay();
    }

    private void firstStartDialog() {
        // getPreferences stores the firstStart flag in a preferences file private to this
        // activity.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean firstStart = prefs.getBoolean("firstStart", true);
        if (firstStart) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("firstStart", false);
            // commit writes synchronously, so the flag is already false before the toasts appear;
            // they show on the first launch only.
            editor.commit();

            Toast.makeText(this, R.string.FirstStartHello, Toast.LENGTH_SHORT).show();

            // Below API 24, a second toast is queued 1500 ms after the greeting.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        showOldAndroidToast();
                    }
                };
                handler.postDelayed(r, 1500);
            }

        }

    }

    private void showOldAndroidToast() {
        Toast.makeText(this, R.string.FirstStartOldVersion, Toast.LENGTH_LONG).show();
    }

    private void startAnimations() {
        // Sways the stars 0 to 4 degrees around their centre and back, 4500 ms each way, forever.
        RotateAnimation sterneRot = new RotateAnimation(0, 4, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        sterneRot.setInterpolator(new LinearInterpolator());
        sterneRot.setRepeatCount(Animation.INFINITE);
        sterneRot.setRepeatMode(Animation.REVERSE);
        sterneRot.setDuration(4500);
        sterneRot.setFillAfter(true);
        mLogosterne.startAnimation(sterneRot);


        // Grows the logo from 100% to 110% about its centre and back, 7000 ms each way.
        Animation logoBlinkAnim = new ScaleAnimation(1f, 1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        logoBlinkAnim.setRepeatCount(Animation.INFINITE);
        logoBlinkAnim.setRepeatMode(Animation.REVERSE);
        logoBlinkAnim.setFillAfter(true);
        logoBlinkAnim.setDuration(7000);
        mLogo.startAnimation(logoBlinkAnim);
    }

    private void stopAnimations() {
        mLogo.clearAnimation();
        mLogosterne.clearAnimation();
    }

    private void prepareAvatarLoading() {
        // Only the side effect of prepareZipFile matters; the returned empty string is ignored.
        new AsyncTask<Void, String, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                Avatar.prepareZipFile(getApplicationContext());
                return "";
            }
        }.execute(null, null, null);
    }


    private void updateAvatarImage() {
        // Whether slot 0's PNG exists decides both the button label (continue or create) and which
        // bitmap is shown.
        String savedCharacterPath = getApplicationContext().getFilesDir() + "/avatarSaveSlot0.png";
        File f = new File(savedCharacterPath);
        if (f.exists()) {
            ((Button) this.findViewById(R.id.continuebutton)).setText(R.string.continue_character);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // With inScaled false the bitmap keeps the pixel size stored in the file, with no
            // density scaling.
            opt.inScaled = false;
            final Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
            this.mAvatarView.setImageBitmap(bitmap);
            this.mAvatarView.invalidate();
        } else {
            ((Button) this.findViewById(R.id.continuebutton)).setText(R.string.create_a_character);
            setDefaultAvatar();
        }
    }

    /**
     * Also used by onNewAvatarButtonClick to reset the preview before a randomized new avatar is
     * created.
     */
    private void setDefaultAvatar() {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.beispielavatar, opt);
        this.mAvatarView.setImageBitmap(bitmap);
        this.mAvatarView.invalidate();
    }


    public void onAvatarButtonClick(View view) {
        startCreator(view, false, false);
    }

    public void onLoadButtonClick(View view) {
        startCreator(view, true, false);
    }

    public void onNewAvatarButtonClick(View view) {
        setDefaultAvatar();
        startCreator(view, false, true);
    }

    public void onSettingsButtonClick(View view) {
        Intent intent = new Intent(this, MainSettingsActivity.class);
        ActivityCompat.startActivity(this, intent, null);

    }

    public void onInfoButtonClick(View view) {
        Intent intent = new Intent(this, MainInfoActivity.class);
        ActivityCompat.startActivity(this, intent, null);
    }

    /**
     * load and randomize arrive as the extras START_LOAD and START_RAND. The three buttons pass
     * (false,false) to continue, (true,false) to load, and (false,true) for a new random avatar.
     */
    private void startCreator(View view, Boolean load, Boolean randomize) {

        // Animations are cleared before the transition starts; onResume starts them again on
        // return.
        stopAnimations();

        // The avatar view is found among the children of the clicked button's parent, so the
        // button must stay inside that same container.
        View avatarView = ((View) view.getParent()).findViewById(R.id.avatarMakerButton);
        Intent intent = new Intent(this, AvatarCreatorActivity.class);
        ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        new Pair<>(avatarView, "detail:header:image"));

        intent.putExtra("START_LOAD", load);
        intent.putExtra("START_RAND", randomize);

        ActivityCompat.startActivity(this, intent, activityOptions.toBundle());
    }


    @Override
    public void onResume() {
        super.onResume();
        // This runs after onCreate as well, so on launch the image load and the animations run
        // twice. On return from the creator it picks up a newly saved slot 0.
        updateAvatarImage();
        startAnimations();
    }

    public void onPurchaseButtonClick(View view) {
        Intent intent = new Intent(this, PurchaseScreen.class);
        ActivityCompat.startActivity(this, intent, null);
    }
}
