/*
 * Shows the terms, privacy and conditions strings joined as one HTML text with tappable links.
 */
package net.welnevel.avatarchidragon.appmain;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainInfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.maininfolayout);

        String htmlText = getString(R.string.TOS) + getString(R.string.privacy) + getString(R.string.TAC);

        TextView infotext = findViewById(R.id.infoText);
        // LinkMovementMethod makes the link spans in the text respond to taps.
        infotext.setMovementMethod(LinkMovementMethod.getInstance());
        // API 24 and up use the flags overload of fromHtml; older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            infotext.setText(Html.fromHtml(htmlText, 71));
        } else {
            infotext.setText(Html.fromHtml(htmlText));
        }
    }

}
