/*
 * Builds the settings screen from R.xml.settings and attaches click handlers to two preferences.
 * "feedback" opens an email chooser. "reset_settings" needs repeated presses, then clears every
 * avatar save slot and the preference store, calls startGPlay again and closes the activity. The
 * press count lives in the fragment instance, so it starts from zero whenever the fragment is
 * recreated.
 */
package net.welnevel.avatarchidragon.appmain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class MainSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Kept so each new toast cancels the one still on screen instead of queueing behind it.
     */
    private Toast mToast;
    /**
     * Counts reset presses; it is never reset back to zero within this fragment instance.
     */
    private int mResetButtonPresses = 0;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);

        Preference feedbackPref = findPreference("feedback");
        feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent sendMail = new Intent(Intent.ACTION_SEND);
                // The message goes through a chooser titled "EMail", so the user picks which app
                // sends it.
                sendMail.setType("plain/text");
                sendMail.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@appmaker.example"});
                sendMail.putExtra(Intent.EXTRA_SUBJECT, "App Feedback");
                sendMail.putExtra(Intent.EXTRA_TEXT, "Please write your feedback here :]");
                startActivity(Intent.createChooser(sendMail, "EMail"));
                return true;
            }
        });
        Preference resetPref = findPreference("reset_settings");
        resetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {


                // the reset only happens after the button was pressed several times
                if (mResetButtonPresses < 3) {
                    if (mToast != null) {
                        mToast.cancel();
                    }
                    // The count is shown before it is incremented. Presses one to three show
                    // "0/3", "1/3" and "2/3"; the fourth press takes the else branch and performs
                    // the reset.
                    mToast = Toast.makeText(getActivity(), getResources().getString(R.string.settings_reset_toast) + " " + mResetButtonPresses + "/3", Toast.LENGTH_SHORT);
                    mToast.show();
                    mResetButtonPresses++;
                } else {
                    Context c = getActivity().getApplicationContext();
                    AvatarSaveHandler saveHandler = new AvatarSaveHandler(c, getActivity());
                    saveHandler.clearAllSlots();

                    // commit clears the preferences synchronously, so they are already empty
                    // before finish() closes the screen.
                    getPreferenceManager().getSharedPreferences().edit().clear().commit();
                    if (mToast != null) {
                        mToast.cancel();
                    }
                    mToast = Toast.makeText(getActivity(), getResources().getString(R.string.settings_reset_toast_successful), Toast.LENGTH_SHORT);
                    mToast.show();
                    // The billing check runs again through a fresh PurchasesController after the
                    // stored preferences have been wiped.
                    PurchasesController ps = new PurchasesController(getActivity());
                    ps.startGPlay();
                    getActivity().finish();
                }
                return true;
            }
        });

    }
}
