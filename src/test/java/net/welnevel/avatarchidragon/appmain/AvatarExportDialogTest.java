/*
 * Robolectric tests of the export dialog, opened from the creator's export button: sharing, saving
 * to a chosen document, and when a watermark is drawn. A share target is registered first so that
 * the share intent resolves. A watermark is detected by the brightness at the picture's centre,
 * where a marked image is much lighter. The ad-free case is tried within the same test after a
 * recorded purchase, because FileProvider keeps its roots for the whole run.
 */
package net.welnevel.avatarchidragon.appmain;

import static net.welnevel.avatarchidragon.appmain.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AvatarExportDialogTest {

    /**
     * Registers an activity for ACTION_SEND of image/jpg so Robolectric's package manager resolves
     * the share intent.
     */
    private AvatarCreatorActivity creatorWithShareTarget() {
        AvatarCreatorActivity creator = startCreator(R.id.avatarMakerButton).get();
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "org.example.messenger";
        target.activityInfo.name = "org.example.messenger.Share";
        shadowOf(creator.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpg"), target);
        return creator;
    }

    private static AlertDialog open(AvatarCreatorActivity creator) {
        creator.findViewById(R.id.exportButton).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Brightness at the centre, where the watermark's diagonals cross. */
    private static int centre(Bitmap picture) {
        // Sums red, green and blue, giving 0 to 765.
        int c = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        return Color.red(c) + Color.green(c) + Color.blue(c);
    }

    private static Bitmap shared(AvatarCreatorActivity creator) {
        // The next started activity wraps the send intent in EXTRA_INTENT; its stream must be the
        // fixed content URI of the file written under the files directory's exports folder.
        Intent send = shadowOf(creator).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://net.welnevel.avatarchidragon/exports/MyFurryCharacter.jpg", uri.toString());
        return BitmapFactory.decodeFile(creator.getFilesDir() + "/exports/MyFurryCharacter.jpg");
    }

    @Test
    public void sharesAndSavesWithWatermarkUnlessAnAdWasWatchedOrAdsWereRemoved() {
        AvatarCreatorActivity creator = creatorWithShareTarget();
        AlertDialog dialog = open(creator);
        assertNotNull(((ImageButton) dialog.findViewById(R.id.fullAvatar)).getDrawable());
        assertNotNull(((ImageButton) dialog.findViewById(R.id.portrait)).getDrawable());
        // The positive button shares the full avatar, whose width equals Avatar.getWidth().
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Bitmap marked = shared(creator);
        assertEquals(Avatar.getWidth(), marked.getWidth());

        dialog = open(creator);
        // Choosing no watermark hides the positive button until queued work has run, then shows it
        // again.
        dialog.findViewById(R.id.noWatermark).performClick();
        assertEquals(View.INVISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        idle();
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Bitmap clean = shared(creator);
        // The marked picture's centre must be over 150 brighter than the unmarked one, and the
        // unmarked one must be within 30 of the avatar's own bitmap.
        assertTrue(centre(marked) > centre(clean) + 150);
        assertEquals(centre(avatar(creator).getBitmap()), centre(clean), 30);

        dialog = open(creator);
        dialog.findViewById(R.id.portrait).performClick();
        // With the portrait selected, the neutral button asks for a document with request code
        // 12756, AvatarCreatorActivity.REQUEST_SAVE_FILE.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult ask = shadowOf(creator).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.intent.getAction());
        assertEquals(12756, ask.requestCode);
        File chosen = new File(creator.getCacheDir(), "chosen.jpg");
        // Returning a file URI runs onActivityResult, which writes the JPEG to that file.
        shadowOf(creator).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        Bitmap saved = BitmapFactory.decodeFile(chosen.getPath());
        assertEquals(avatar(creator).getPortrait().getWidth(), saved.getWidth());
        assertEquals(avatar(creator).getPortrait().getHeight(), saved.getHeight());
        // The saved portrait keeps the portrait's size and has a bright centre, over 600 of 765.
        assertTrue(centre(saved) > 600);

        // FileProvider keeps its roots for the whole run, so the purchase is tried in this test too
        BillingClient.recordPurchase(RuntimeEnvironment.getApplication(), "remove_advertisements");
        // The purchase is recorded and the main screen launched again before the dialog is
        // reopened; the advert text is then hidden and the shared picture has no mark.
        launch();
        dialog = open(creator);
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.adverttext).getVisibility());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(centre(avatar(creator).getBitmap()), centre(shared(creator)), 30);
    }
}
