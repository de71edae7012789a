/*
 * Settings screen whose preferences come from the UserPrefs bean plus an XML resource. On creation
 * it reports the stored setting values through FlurryHelper, and the paired start and end calls in
 * onStart and onStop bracket the time the screen is visible. A change to the notifications
 * preference re-runs alarm setup. A click on the delete preference closes the screen with
 * RESULT_OK, so deleting is left to the caller.
 */
package de.dorrodex.android.phonetracks;

import android.os.Bundle;
import android.preference.Preference;

import com.codeslap.persistence.Persistence;
import com.codeslap.persistence.pref.PersistencePreferenceActivity;

import de.dorrodex.android.phonetracks.bean.UserPrefs;
import de.dorrodex.android.phonetracks.helper.FlurryHelper;

public class SettingsActivity extends PersistencePreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	/**
	 * Key of the delete preference, used both to look it up after the screen is built and to
	 * recognize it in the click handler.
	 */
	private static final String DELETE_USER = "delete_user";

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryHelper.flurryStart(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
        FlurryHelper.flurryEnd(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFrom(UserPrefs.class);
		// The resource is added after the bean preferences, and the delete preference must already
		// exist before findPreference looks it up below.
		addPreferencesFromResource(R.xml.additional_prefs);
		sendFlurryEvents();
		findPreference(DELETE_USER).setOnPreferenceClickListener(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPostResume()
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		findPreference("notifications").setOnPreferenceChangeListener(this);
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange(android.preference.Preference, java.lang.Object)
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if("notifications".equals(preference.getKey())){
			// Returning true below lets the new value be accepted.
			AlarmHelper.setupAllAlarms(this);
		}
		return true;
	}

	private void sendFlurryEvents(){
		// Values are read from storage when the screen opens, so they are the settings as they
		// were before any edits made here.
		UserPrefs prefs = Persistence.quickPref(this, UserPrefs.class);
		FlurryHelper.pack(this,
                "Settings", "Call Engaged Length", prefs.getCallLengthLimit(),
                "Notifications", prefs.isNotifications(),
                "Vibration", prefs.isVibration(),
                "LED", prefs.isLedEnabled(),
                "Max Reminder Attempts", prefs.getMaxReminder(),
                "Notes", prefs.isNotes());
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean consumed = false;
		if(DELETE_USER.equals(preference.getKey())){
			consumed = true;
			// Nothing is deleted here; the calling activity sees RESULT_OK and acts on it.
			setResult(RESULT_OK);
			finish();
		}
		// False for any other key leaves the click to default handling.
		return consumed;
	}
}
