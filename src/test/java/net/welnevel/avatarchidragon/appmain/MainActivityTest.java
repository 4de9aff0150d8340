/*
 * Launches the app on a fresh install and checks its first-run state: the button label, the
 * example avatar picture, a single greeting toast and base.zip written to app storage. It then
 * opens each of the three menu screens by clicking, and follow fails the test if the click started
 * any other activity.
 */
package net.welnevel.avatarchidragon.appmain;

import static net.welnevel.avatarchidragon.appmain.Screens.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsTheExampleAvatarGreetsOnceAndOpensItsScreens() {
        MainActivity main = launch().get();

        assertEquals("create a character", ((Button) main.findViewById(R.id.continuebutton)).getText().toString());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without this the decoder scales the resource to the screen density, and sameAs compares
        // dimensions as well as pixels, so a scaled copy could fail on size alone.
        options.inScaled = false;
        Bitmap example = BitmapFactory.decodeResource(main.getResources(), R.drawable.beispielavatar, options);
        Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.avatarMakerButton)).getDrawable()).getBitmap();
        assertTrue(example.sameAs(shown));
        assertEquals(main.getString(R.string.FirstStartHello), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(main.getFilesDir(), "base.zip").exists());

        // A second launch in the same test keeps the stored data of the first, so the toast count
        // staying at 1 shows the greeting belongs to the first start only.
        launch();
        assertEquals(1, ShadowToast.shownToastCount());

        main.findViewById(R.id.settingsbutton).performClick();
        follow(main, MainSettingsActivity.class);
        main.findViewById(R.id.infobutton).performClick();
        follow(main, MainInfoActivity.class);
        main.findViewById(R.id.purchasebutton).performClick();
        follow(main, PurchaseScreen.class);
    }
}
