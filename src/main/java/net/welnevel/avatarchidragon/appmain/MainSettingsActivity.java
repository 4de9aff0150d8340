/*
 * Hosts MainSettingsFragment by replacing the contents of the mainsettings container in its
 * layout.
 */
package net.welnevel.avatarchidragon.appmain;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainsettingslayout);

        MainSettingsFragment settingsFragment = new MainSettingsFragment();

        getSupportFragmentManager().beginTransaction().replace(R.id.mainsettings, settingsFragment).commit();


    }

}
