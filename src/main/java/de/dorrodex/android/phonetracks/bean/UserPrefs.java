/*
 * Declares the app's user settings for codeslap preference support. Each annotated field names a
 * shared-preferences key, title and summary strings, a default value, and its order within the
 * General or Notifications category. The vibration, LED and maximum-reminder entries list the
 * notifications key as their dependency. Getters expose the loaded values, and code can also
 * change the notes flag and the already_noob flag.
 */
package de.dorrodex.android.phonetracks.bean;

import com.codeslap.persistence.pref.Preference;

import de.dorrodex.android.phonetracks.R;

public class UserPrefs {
    /**
     * Shared by the notifications entry and the three dependency attributes, so changing it here
     * keeps them linked.
     */
    public static final String NOTIFICATIONS_KEY = "notifications";
    /**
     * Stored as a string. Helper.getCallLengthLimit reads this same key and parses it with
     * Integer.parseInt.
     */
    @Preference(value = "call_length_limit", title = R.string.pref_call_length_title, summary = R.string.pref_call_length_summary, dialogMessage = R.string.pref_call_length_dialog_message, defaultValue = "30", order = 1, category = R.string.pref_general, categoryOrder = 1)
    private String mCallLengthLimit = "120";
    @Preference(value = NOTIFICATIONS_KEY, title = R.string.pref_notifications_title, defaultValue = "true", order = 1, category = R.string.pref_label_notifications, categoryOrder = 2)
    private boolean mNotifications;
    @Preference(value = "vibration", title = R.string.pref_vibration_title, defaultValue = "true", order = 2, category = R.string.pref_label_notifications, categoryOrder = 2, dependency = NOTIFICATIONS_KEY)
    private boolean mVibration;
    @Preference(value = "led", title = R.string.pref_light_title, defaultValue = "true", order = 3, category = R.string.pref_label_notifications, categoryOrder = 2, dependency = NOTIFICATIONS_KEY)
    private boolean mLedEnabled;
    @Preference(value = "max_reminder_number", title = R.string.pref_max_reminder_title, summary = R.string.pref_max_reminder_summary, defaultValue = "3", order = 4, category = R.string.pref_label_notifications, categoryOrder = 2, dependency = NOTIFICATIONS_KEY)
    private int mMaxReminder;
    /**
     * Unlike every other entry, it has no title, category or order and sets ignore. Code reads and
     * writes it through isAlreadyNoob and setAlreadyNoob.
     */
    @Preference(value = "already_noob", defaultValue = "true", ignore = true)
    private boolean mAlreadyNoob;
    /**
     * Order 2 in the General category places it after the call length limit, which is order 1.
     */
    @Preference(value = "notes", title = R.string.pref_notes_title, summary = R.string.pref_notes_summary, defaultValue = "false", order = 2, category = R.string.pref_general, categoryOrder = 1)
    private boolean mNotes;

    public String getCallLengthLimit() {
        return mCallLengthLimit;
    }

    public boolean isNotifications() {
        return mNotifications;
    }

    public boolean isVibration() {
        return mVibration;
    }

    public boolean isLedEnabled() {
        return mLedEnabled;
    }

    public int getMaxReminder() {
        return mMaxReminder;
    }

    public boolean isNotes() {
        return mNotes;
    }

    public void enableNotes() {
        mNotes = true;
    }

    public boolean isAlreadyNoob() {
        return mAlreadyNoob;
    }

    public void setAlreadyNoob(boolean alreadyNoob) {
        mAlreadyNoob = alreadyNoob;
    }
}
