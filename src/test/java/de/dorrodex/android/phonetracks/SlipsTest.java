/*
 * Robolectric tests of three behaviours, built on Friend rows stored through the "db" adapter with
 * frequency 14 and reminder day 10: a note added and then edited on the contact screen, the day
 * count after a manual reset, and the best time of day in the contact settings. Contacts and call
 * history come from the providers that AppHost installs before each test.
 */
package de.dorrodex.android.phonetracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.codeslap.persistence.Persistence;

import de.dorrodex.android.phonetracks.bean.Friend;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The three slips that gave wrong results: notes not saved, the manual reset's day count, and the
 * best times that did not parse.
 */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest extends AppHost {

    /**
     * The Robolectric application, used for the adapter and for building intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * manualReset is a time in millis, and 0 means no reset, which the never-called assertion
     * depends on.
     */
    private Friend storeFriend(String lookupKey, long manualReset) {
        Friend friend = new Friend();
        friend.setId(lookupKey);
        friend.setCallFrequency(14);
        friend.setNotificationDay(10);
        friend.setManualReset(manualReset);
        Persistence.getAdapter(context, "db").store(friend);
        return friend;
    }

    /**
     * Fills the note field of the latest dialog and saves it, then idles the main looper so the
     * notes list has reloaded before the caller counts rows.
     */
    private static AlertDialog saveNote(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.note)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void savedNoteIsListedAndAnEditIsKept() {
        // The notes preference must be on first; with it off the contact screen has no add_note
        // view (see the notes layout test in V1JobsTest).
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notes", true).commit();
        storeFriend("anna-becker", 0);
        SingleContactActivity activity = Robolectric.buildActivity(SingleContactActivity.class,
                new Intent(context, SingleContactActivity.class).putExtra("contact", "anna-becker")).setup().get();
        activity.findViewById(R.id.add_note).performClick();
        saveNote("Ask about the new flat");
        ListView notes = (ListView) activity.findViewById(R.id.list);
        assertEquals(1, notes.getAdapter().getCount());

        // A row click opens the same note dialog for editing; the count staying at 1 shows the
        // edit replaced the note instead of adding a second one.
        notes.performItemClick(null, 0, notes.getAdapter().getItemId(0));
        saveNote("Ask about the new job");
        assertEquals(1, notes.getAdapter().getCount());
        // The stored text is read through the activity's notes cursor, which holds the saved rows.
        activity.mNotesCursor.moveToFirst();
        assertEquals("Ask about the new job", activity.mNotesCursor.getString(activity.mNotesCursor.getColumnIndex("note")));
    }

    @Test
    public void manualResetCountsWholeDaysFromTheReset() {
        long now = System.currentTimeMillis();
        // bernd-krause was last called 20 days ago
        Friend resetTwoDaysAgo = storeFriend("bernd-krause", now - 2 * 24 * 3600 * 1000L - 3600 * 1000L);
        assertEquals(2, ContactInformation.createFromFriend(context, resetTwoDaysAgo).lastCall.intValue());
        Friend resetJustNow = storeFriend("bernd-krause", now - 15 * 60 * 1000L);
        // Both entry points, by lookup key and from a Friend, must count a reset 15 minutes old as
        // 0 days.
        assertEquals(0, ContactInformation.createFromLookupKey(context, "bernd-krause").lastCall.intValue());
        assertEquals(0, ContactInformation.createFromFriend(context, resetJustNow).lastCall.intValue());
        // never called, never reset
        assertEquals(Integer.MAX_VALUE, ContactInformation.createFromFriend(context, storeFriend("david-ernst", 0)).lastCall.intValue());
    }

    @Test
    public void bestTimesParseSoTheCustomTimeOpensAPickerAndTheReminderKeepsTheHour() {
        storeFriend("anna-becker", 0);
        ContactSettings settings = Robolectric.buildActivity(ContactSettings.class,
                new Intent(context, ContactSettings.class).putExtra("contact", "anna-becker")).setup().get();
        // The custom radio must be checked before the custom time label opens a picker; seeing a
        // TimePickerDialog shows the stored time was usable.
        settings.findViewById(R.id.radio_custom).performClick();
        settings.findViewById(R.id.lbl_custom_time).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);

        settings.findViewById(R.id.radio_morning).performClick();
        settings.findViewById(R.id.btn_save).performClick();
        Friend where = new Friend();
        where.setId("anna-becker");
        // anna-becker was last called 3 days ago; the reminder day is the 10th
        DateTime reminder = new DateTime(Persistence.getAdapter(context, "db").findFirst(where).getNextReminder());
        // Worked: last call 3 days ago and reminder day 10 give start of today minus 3 plus 10, so
        // 7 days ahead, and the morning choice puts it at 08:00, as
        // AlarmHelper.getNextNotificationTime builds it.
        assertEquals(DateTime.now().withTimeAtStartOfDay().plusDays(7).withHourOfDay(8), reminder);
    }
}
