/*
 * Shows the preference screen built from v2_prefs and reports changes to the call length limit
 * through FlurryHelper. The activity registers itself as a change listener in onCreate and
 * unregisters in onDestroy, so it hears changes for its whole lifetime. FlurryHelper start and end
 * calls are paired across onStart and onStop.
 */
package de.dorrodex.android.phonetracks.v2.activities;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import de.dorrodex.android.phonetracks.R;
import de.dorrodex.android.phonetracks.helper.FlurryHelper;
import de.dorrodex.android.phonetracks.helper.Helper;

public class SettingsActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    protected void onStart() {
        super.onStart();
        FlurryHelper.flurryStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryHelper.flurryEnd(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helper.setupCustomActionBarTitle(this);
        addPreferencesFromResource(R.xml.v2_prefs);
        getListView().setBackgroundResource(R.drawable.office_background);
        // Registration must follow addPreferencesFromResource, since it goes through the
        // preference screen created there.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Only call_length_limit is reported; its value is read as a string, and "120" is used if
        // the key holds no value.
        if (key.equals("call_length_limit")) {
            FlurryHelper.pack(this, "Call Length Limit", "value", sp.getString("call_length_limit", "120"));
        }
    }
}
