/*
 * Opens the info screen from the main screen and checks its text. The text must name all three
 * legal texts, carry exactly three URL spans and use LinkMovementMethod, without which the spans
 * show but do not react to taps.
 */
package net.welnevel.avatarchidragon.appmain;

import static net.welnevel.avatarchidragon.appmain.Screens.*;
import static org.junit.Assert.*;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainInfoActivityTest {

    @Test
    public void infoShowsTermsPrivacyAndConditionsWithLinks() {
        MainActivity main = launch().get();
        main.findViewById(R.id.infobutton).performClick();
        TextView info = follow(main, MainInfoActivity.class).get().findViewById(R.id.infoText);

        String text = info.getText().toString();
        // The text is passed as the failure message, so a missing heading shows what was actually
        // rendered.
        assertTrue(text, text.contains("Terms of service") && text.contains("Privacy") && text.contains("Terms and conditions"));
        assertEquals(3, ((Spanned) info.getText()).getSpans(0, text.length(), URLSpan.class).length);
        assertTrue(info.getMovementMethod() instanceof LinkMovementMethod);
    }
}
