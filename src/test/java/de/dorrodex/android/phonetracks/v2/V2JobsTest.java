/*
 * Drives the main screen through Robolectric the way a user would: it launches the activity, taps
 * views, answers pickers and dialogs, and clicks menu items. It then checks what reached the
 * friend database, the default shared preferences, the calendar provider, the alarm manager and
 * the notification manager. Each test seeds friends with store, launches, acts through helpers
 * such as open, remind and picked, and calls the inherited idle after each action before it reads
 * results. Tests share state only through those stores, the static FriendFragment.INSTANCE and
 * Robolectric's latest dialog and toast, so a dialog or toast must be read right after the action
 * that shows it.
 */
package de.dorrodex.android.phonetracks.v2;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.codeslap.persistence.Persistence;
import com.codeslap.persistence.SqlAdapter;

import de.dorrodex.android.phonetracks.AppHost;
import de.dorrodex.android.phonetracks.IndividualNotificationService;
import de.dorrodex.android.phonetracks.R;
import de.dorrodex.android.phonetracks.bean.Friend;
import de.dorrodex.android.phonetracks.v2.activities.MainActivity;
import de.dorrodex.android.phonetracks.v2.activities.SettingsActivity;
import de.dorrodex.android.phonetracks.v2.fragments.FriendFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-12 of JOBS.md on v2.activities.MainActivity, run as a user runs them, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class V2JobsTest extends AppHost {

    /**
     * Milliseconds in one day, 86,400,000; the L suffix makes the whole product long, so the
     * multiples used below, such as 4 * DAY = 345,600,000, never pass through int arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void job1_listShowsRowsWithReminderTextOrTheEmptyState() throws Exception {
        // With an empty database the empty view shows and the action bar stays in standard
        // navigation, so there are no tabs yet.
        MainActivity a = launch();
        assertEquals(View.VISIBLE, a.findViewById(android.R.id.empty).getVisibility());
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, a.getSupportActionBar().getNavigationMode());

        // Seeds three reminder states: 0 for none, tomorrow at 10:30 for a future one, and four
        // days ago for a missed one.
        long reminder = at(1, 10, 30).getTimeInMillis();
        store("anna-becker", 14, 0);
        store("bernd-krause", 30, reminder);
        store("david-ernst", 7, System.currentTimeMillis() - 4 * DAY);
        // Relaunches so the list is built from the stored rows; with friends present, the action
        // bar now has two tabs.
        a = launch();
        assertEquals(2, a.getSupportActionBar().getTabCount());
        // Sorted before comparing because this test does not pin the list order; names are shown
        // upper-cased.
        assertEquals(asList("ANNA BECKER", "BERND KRAUSE", "DAVID ERNST"), sorted(names(a)));
        assertEquals(a.getString(R.string.reminder_not_set), text(row(a, "ANNA BECKER"), R.id.reminder));
        // The expected text uses the default locale, so a reminder on 5 March at 10:30 reads
        // "Reminder on 5 Mar, 10:30" in an English locale.
        assertEquals("Reminder on " + new SimpleDateFormat("d MMM, HH:mm").format(reminder), text(row(a, "BERND KRAUSE"), R.id.reminder));
        assertEquals(a.getString(R.string.reminder_missed), text(row(a, "DAVID ERNST"), R.id.reminder));
        // A row with a future reminder gets the full alarm icon and a row without one gets the
        // faded icon, compared by the resource id the drawable came from.
        assertEquals(R.drawable.ic_device_access_alarms, alarmIcon(row(a, "BERND KRAUSE")));
        assertEquals(R.drawable.ic_device_access_alarms_faded, alarmIcon(row(a, "ANNA BECKER")));
        // The add text is read through the list because the footer view lives inside it.
        assertEquals(a.getString(R.string.add_friend), text(list(a), R.id.add_contact));
        // D-pad down past the last friend and center: the footer row is not an item, a friend opens
        list(a).requestFocus();
        // Each key is sent as a DOWN then UP pair, with idle after each pair, so every press
        // completes before the next one.
        for (int code : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER}) {
            list(a).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            list(a).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            idle();
        }
        // Navigation index 1 is the detail page and 0 is the list, as job 9 shows after a delete.
        assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void job2_pickedContactsAreStoredFromEmptyStateAndFooter() throws Exception {
        // Starts from an empty database, so the empty state's own add button is visible.
        MainActivity a = launch();
        a.findViewById(R.id.no_friends_add_friend).performClick();
        // The tap must start a contact pick for a result; the captured request is what picked
        // answers.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, pick.intent.getType());
        // A freshly picked friend is stored with frequency -1, the "not set" value, yet the hint
        // still offers 30 days.
        picked(a, pick, "anna-becker");
        assertEquals(-1, friend("anna-becker").getCallFrequency());
        // After a pick the pager moves to page 1, the new friend's detail.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("Call Anna Becker every 30 days", text(detail(), R.id.call_frequency_hint));

        // Second entry point: the add button in the list footer, reachable even while the pager
        // shows the detail page.
        list(a).findViewById(R.id.add_friend).performClick();
        picked(a, shadowOf(a).getNextStartedActivityForResult(), "bernd-krause");
        assertEquals(-1, friend("bernd-krause").getCallFrequency());
        assertEquals("Call Bernd Krause every 30 days", text(detail(), R.id.call_frequency_hint));
        assertEquals(asList("ANNA BECKER", "BERND KRAUSE"), sorted(names(a)));
    }

    @Test
    public void job3_frequencyIsSetFromTheSeekBarAndClearedByATap() throws Exception {
        // One friend without a frequency (-1) and one with 30 days and a reminder tomorrow.
        store("anna-becker", -1, 0);
        store("bernd-krause", 30, at(1, 10, 0).getTimeInMillis());
        MainActivity a = launch();
        open(a, "ANNA BECKER");
        ((SeekBar) detail().findViewById(R.id.call_frequency)).setProgress(7);
        detail().findViewById(R.id.set).performClick();
        idle();
        assertEquals(14, friend("anna-becker").getCallFrequency());
        // The chosen frequency is also remembered in the default preferences under
        // "last.call.frequency".
        assertEquals(14, prefs().getLong("last.call.frequency", 0));
        // With a frequency set but no reminder (0), the detail offers setting a reminder.
        assertEquals(View.VISIBLE, detail().findViewById(R.id.call_reminder_not_set).getVisibility());

        open(a, "BERND KRAUSE");
        // Tapping the frequency in the all-set view clears it to -1. The remembered value and the
        // number field keep the cleared 30.
        detail().findViewById(R.id.all_set_call_frequency_wrapper).performClick();
        idle();
        assertEquals(-1, friend("bernd-krause").getCallFrequency());
        assertEquals(30, prefs().getLong("last.call.frequency", 0));
        assertEquals(View.VISIBLE, detail().findViewById(R.id.call_frequency_not_set).getVisibility());
        assertEquals("30", text(detail(), R.id.call_frequency_number));
    }

    @Test
    public void job4_reminderIsStoredWithCalendarEventAndAlarm() throws Exception {
        store("anna-becker", 14, 0);
        prefs().edit().putString("call_length_limit", "30").commit(); // as "30 seconds" in settings
        MainActivity a = launch();
        open(a, "ANNA BECKER");
        Calendar first = at(1, 10, 30);
        // remind opens the date picker from this trigger and, if the date is accepted, the time
        // picker.
        remind(a, detail().findViewById(R.id.call_reminder_not_set), "anna-becker", first);
        Friend anna = friend("anna-becker");
        // Compared in whole minutes because the pickers set only date, hour and minute, while at()
        // keeps the current seconds and milliseconds.
        assertEquals(first.getTimeInMillis() / 60000, anna.getNextReminder() / 60000);
        // events() renders each row as "id title dtstart"; exactly one event must exist, and its
        // id and start must match the stored friend.
        assertEquals(asList(anna.getNextReminderEventId() + " Call Anna Becker " + anna.getNextReminder()), events());
        // One alarm at the stored time, aimed at the notification service with this friend's key.
        assertAlarm("anna-becker", anna.getNextReminder());
        assertEquals(View.VISIBLE, detail().findViewById(R.id.all_set).getVisibility());

        // Sync is turned off before the second reminder, and back returns to the list.
        prefs().edit().putBoolean("sync", false).commit();
        a.onBackPressed();
        idle();
        Calendar second = at(2, 9, 0);
        // Second trigger: the alarm icon on the list row.
        remind(a, row(a, "ANNA BECKER").findViewById(R.id.set_reminder), "anna-becker", second);
        anna = friend("anna-becker");
        assertEquals(second.getTimeInMillis() / 60000, anna.getNextReminder() / 60000);
        // No event at all remains, so the earlier event was removed too, while the alarm count
        // stays at one, meaning it was replaced.
        assertEquals(0, events().size());
        assertAlarm("anna-becker", anna.getNextReminder());
    }

    @Test
    public void job5_alarmPostsNotificationThatOpensTheFriendWithCallOrSnooze() throws Exception {
        store("anna-becker", 14, 0);
        MainActivity a = launch();
        open(a, "ANNA BECKER");
        remind(a, detail().findViewById(R.id.call_reminder_not_set), "anna-becker", at(1, 10, 30));
        // fireAlarm runs the scheduled service intent and returns the first posted notification,
        // whose title names the friend.
        Notification n = fireAlarm();
        assertEquals("Call Anna Becker", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Opening the notification's content intent lands on the detail page and leaves no
        // notification posted. It also shows a dialog with call as the neutral button and snooze
        // as the positive one.
        a = launch(new Intent(shadowOf(n.contentIntent).getSavedIntent()));
        assertEquals(1, a.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals("Call Anna Becker every 14 days", text(detail(), R.id.all_set_call_frequency_hint));
        assertEquals(0, shadowOf(notificationManager()).size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("It is time to call Anna Becker.", shadowOf(dialog).getMessage().toString());
        assertEquals(a.getString(R.string.dialog_snooze_call), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(a.getString(R.string.dialog_snooze_snooze), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void job6_snoozeMovesTheReminderAndRemembersTheChoice() throws Exception {
        store("anna-becker", 14, 0);
        MainActivity a = launch();
        open(a, "ANNA BECKER");
        remind(a, detail().findViewById(R.id.call_reminder_not_set), "anna-becker", at(1, 10, 30));
        Friend before = friend("anna-becker");
        // Kept so the same notification can be opened twice: once to snooze, once to see the
        // remembered choice.
        Intent notified = shadowOf(fireAlarm().contentIntent).getSavedIntent();

        launch(new Intent(notified));
        AlertDialog snooze = snoozeList();
        // Choosing item 2 and confirming moves the reminder by exactly 15 minutes (15 * 60000 =
        // 900,000 ms) from its old value.
        shadowOf(snooze).clickOnItem(2);
        snooze.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Friend after = friend("anna-becker");
        assertEquals(before.getNextReminder() + 15 * 60000, after.getNextReminder());
        // The snooze replaces the calendar event with a new one, and only the new event is left.
        assertTrue(after.getNextReminderEventId() != before.getNextReminderEventId());
        assertEquals(asList(after.getNextReminderEventId() + " Call Anna Becker " + after.getNextReminder()), events());
        assertAlarm("anna-becker", after.getNextReminder());

        launch(new Intent(notified));
        // Reopening preselects item 2, the last snooze choice.
        assertEquals(2, snoozeList().getListView().getCheckedItemPosition());
    }

    @Test
    public void job7_callDialsTheNumberAfterAPickerForSeveralNumbers() throws Exception {
        store("anna-becker", 14, at(1, 10, 30).getTimeInMillis());
        store("bernd-krause", 30, 0);
        MainActivity a = launch();
        open(a, "BERND KRAUSE");
        // Tapping call for the friend without a reminder starts no activity here.
        detail().findViewById(R.id.call).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        open(a, "ANNA BECKER");
        detail().findViewById(R.id.call).performClick();
        // A friend with two numbers gets a picker listing both, and item 1 dials the second
        // number.
        AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[+49 170 1234567, (030) 555-0101]", Arrays.toString(shadowOf(numbers).getItems()));
        shadowOf(numbers).clickOnItem(1);
        assertCall(shadowOf(a).getNextStartedActivity(), "(030) 555-0101");

        // Launching with the "notification-id" extra shows the notification dialog directly; its
        // neutral button dials that friend.
        a = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("notification-id", "bernd-krause"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertCall(shadowOf(a).getNextStartedActivity(), "0151 2223334");
    }

    @Test
    public void job8_resetLastSpokeCountsFromTheReset() throws Exception {
        store("anna-becker", 14, at(1, 10, 0).getTimeInMillis());
        MainActivity a = launch();
        open(a, "ANNA BECKER");
        // Days since the last call before any reset.
        assertEquals("3", text(detail(), R.id.all_set_last_spoke_value));
        detail().findViewById(R.id.all_set_last_spoke_wrapper).performClick();
        // Confirming the reset dialog stamps a manual reset, and the counter drops to 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0", text(detail(), R.id.all_set_last_spoke_value));

        Friend anna = friend("anna-becker");
        // The stamp is the current time, within a minute.
        assertTrue(System.currentTimeMillis() - anna.getManualReset() < 60000);
        // Moving the stamp back 2 * DAY = 172,800,000 ms, then relaunching, makes the counter read
        // 2, so days count from the reset.
        anna.setManualReset(anna.getManualReset() - 2 * DAY);  // two days later
        db().store(anna);
        a = launch();
        open(a, "ANNA BECKER");
        assertEquals("2", text(detail(), R.id.all_set_last_spoke_value));
    }

    @Test
    public void job9_deleteRemovesFriendAndCalendarEvent() throws Exception {
        store("anna-becker", 14, 0);
        store("bernd-krause", 30, 0);
        MainActivity a = launch();
        open(a, "ANNA BECKER");
        remind(a, detail().findViewById(R.id.call_reminder_not_set), "anna-becker", at(1, 10, 30));
        assertEquals(1, events().size());
        // Delete comes from the options menu and needs a confirm in the dialog.
        assertTrue(shadowOf(a).clickMenuItem(R.id.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The friend row and its calendar event are gone, and the pager is back on the list with
        // only the other friend.
        assertNull(friend("anna-becker"));
        assertEquals(0, events().size());
        assertEquals(0, a.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(asList("BERND KRAUSE"), names(a));
    }

    @Test
    public void job10_sortByLastSpokeAndSearchByName() throws Exception {
        store("anna-becker", 14, 0);
        Friend bernd = store("bernd-krause", 30, 0);
        // Stamping a reset now makes this friend the most recently spoken to, so it sorts last
        // under "last spoke".
        bernd.setManualReset(System.currentTimeMillis());
        db().store(bernd);
        store("david-ernst", 7, 0);
        MainActivity a = launch();
        assertTrue(shadowOf(a).clickMenuItem(R.id.sort_last_spoke));
        idle();
        assertEquals(asList("DAVID ERNST", "ANNA BECKER", "BERND KRAUSE"), names(a));

        // The search menu item reveals the search field.
        assertTrue(shadowOf(a).clickMenuItem(R.id.search));
        TextView search = (TextView) a.findViewById(R.id.search);
        assertEquals(View.VISIBLE, search.getVisibility());
        // "aNn" matches neither "Anna" nor "ANNA" exactly, so the filter must ignore case.
        search.setText("aNn");
        idle();
        assertEquals(asList("ANNA BECKER"), names(a));
    }

    @Test
    public void job11_settingsStoreCallLengthSyncAndSound() throws Exception {
        store("anna-becker", 14, 0);
        MainActivity a = launch();
        assertTrue(shadowOf(a).clickMenuItem(R.id.settings));
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the settings screen from the very intent the menu started.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();

        // The call length list preference: item 2 stores the string "30".
        clickPreference(s, "call_length_limit");
        AlertDialog lengths = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf((ListView) lengths.findViewById(R.id.list)).performItemClick(2);
        lengths.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("30", prefs().getString("call_length_limit", null));

        // One click turns sync off, so it was on or unset before.
        clickPreference(s, "sync");
        assertFalse(prefs().getBoolean("sync", true));

        clickPreference(s, "notification_sound");
        ShadowActivity.IntentForResult picker = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // The picked ringtone URI is stored as its string form.
        shadowOf(s).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound.toString(), prefs().getString("notification_sound", null));
    }

    @Test
    public void job12_menusShowHelpAndOpenRateFeedbackAndCalendar() throws Exception {
        long reminder = at(1, 10, 30).getTimeInMillis();
        store("anna-becker", 14, reminder);
        MainActivity a = launch();
        assertTrue(shadowOf(a).clickMenuItem(R.id.help));
        assertEquals(a.getString(R.string.help_dialog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shadowOf(a).clickMenuItem(R.id.rate));
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rate opens the store page through the market scheme.
        assertEquals("market://details?id=de.dorrodex.android.phonetracks", rate.getDataString());
        assertTrue(shadowOf(a).clickMenuItem(R.id.feedback));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Feedback wraps a mailto SENDTO intent in a chooser.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(a.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        open(a, "ANNA BECKER");
        // The calendar menu item of the detail page views the calendar at the friend's reminder
        // time in milliseconds.
        assertTrue(shadowOf(a).clickMenuItem(R.id.calendar));
        Intent calendar = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, calendar.getAction());
        assertEquals("content://com.android.calendar/time/" + reminder, calendar.getDataString());
    }

    @Test
    public void rule_fiveFriendsAreTheFreeLimitAndBillingAnswersUnpaid() throws Exception {
        // Five stored friends reach the free limit.
        for (String key : asList("anna-becker", "bernd-krause", "david-ernst", "eva-lorenz", "frank-weber")) {
            store(key, 14, 0);
        }
        MainActivity a = launch();
        // A sixth add shows the billing-unavailable toast, starts no contact pick and stores
        // nothing, so the count stays at 5.
        list(a).findViewById(R.id.add_friend).performClick();
        assertEquals(a.getString(R.string.in_app_billing_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(5, db().count(Friend.class));
    }

    @Test
    public void rule_contactWithoutPhoneNumberIsNotStored() throws Exception {
        MainActivity a = launch();
        a.findViewById(R.id.no_friends_add_friend).performClick();
        // This picked contact has no phone number, so it is refused with a toast and nothing is
        // stored.
        picked(a, shadowOf(a).getNextStartedActivityForResult(), "clara-vogel");
        assertEquals(a.getString(R.string.no_phone_number), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db().count(Friend.class));
    }

    @Test
    public void rule_pastDayOrTimeIsRefused() throws Exception {
        store("anna-becker", 14, 0);
        MainActivity a = launch();
        open(a, "ANNA BECKER");
        // Yesterday is refused at the date step: a toast appears and no time dialog opens.
        remind(a, detail().findViewById(R.id.call_reminder_not_set), "anna-becker", at(-1, 12, 0));
        assertEquals(a.getString(R.string.past_alarm), ShadowToast.getTextOfLatestToast());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("set-time:anna-becker"));
        // Clears the toast so the next assertion sees only the toast from the second attempt.
        ShadowToast.reset();
        // Today passes the date step, but 00:00 today is already past, so the time step refuses
        // it. Either way no reminder, event or alarm is kept.
        remind(a, detail().findViewById(R.id.call_reminder_not_set), "anna-becker", at(0, 0, 0));
        assertEquals(a.getString(R.string.past_alarm), ShadowToast.getTextOfLatestToast());
        assertEquals(0, friend("anna-becker").getNextReminder());
        assertEquals(0, events().size());
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void rule_callsNotLongerThanTheLimitDoNotCount() throws Exception {
        store("bernd-krause", 30, at(1, 10, 0).getTimeInMillis());
        MainActivity a = launch();
        open(a, "BERND KRAUSE");
        // Without a call length limit the counter reads 20; with a 30-second limit it reads 1, so
        // calls no longer than the limit do not count.
        assertEquals("20", text(detail(), R.id.all_set_last_spoke_value));
        prefs().edit().putString("call_length_limit", "30").commit();
        // Relaunched so the new preference is read.
        a = launch();
        open(a, "BERND KRAUSE");
        assertEquals("1", text(detail(), R.id.all_set_last_spoke_value));
    }

    @Test
    public void rule_sameSortAgainReversesAndSortingIsKeptAcrossRestarts() throws Exception {
        store("anna-becker", 14, at(1, 10, 0).getTimeInMillis());
        store("bernd-krause", 30, at(2, 10, 0).getTimeInMillis());
        store("david-ernst", 7, 0);
        MainActivity a = launch();
        // Default order on launch: the friend without a reminder first, then the later reminder,
        // then the earlier one.
        assertEquals(asList("DAVID ERNST", "BERND KRAUSE", "ANNA BECKER"), names(a));
        shadowOf(a).clickMenuItem(R.id.sort_alpha);
        idle();
        assertEquals(asList("ANNA BECKER", "BERND KRAUSE", "DAVID ERNST"), names(a));
        shadowOf(a).clickMenuItem(R.id.sort_reminder);
        idle();
        // Sort by reminder puts the later reminder first and the unset one last.
        assertEquals(asList("BERND KRAUSE", "ANNA BECKER", "DAVID ERNST"), names(a));
        shadowOf(a).clickMenuItem(R.id.sort_reminder);
        idle();
        // Choosing the same sort again reverses it, and a fresh launch keeps the reversed order.
        assertEquals(asList("DAVID ERNST", "ANNA BECKER", "BERND KRAUSE"), names(a));
        assertEquals(asList("DAVID ERNST", "ANNA BECKER", "BERND KRAUSE"), names(launch()));
    }

    // --- the user's hands -------------------------------------------------------------------

    private static MainActivity launch() throws Exception {
        // A plain launch with no extras.
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private static MainActivity launch(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible; each
        // call builds a new activity.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static void picked(Activity a, ShadowActivity.IntentForResult pick, String key) throws Exception {
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/lookup/" + key + "/1")));
        idle();
    }

    private static void open(MainActivity a, String name) throws Exception {
        // Clicks the row at its adapter position with its item id, as a tap does; only rows
        // currently laid out can be found.
        ListView list = list(a);
        View row = row(a, name);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Taps the trigger, then sets the date dialog to that day and, for a day not refused, the time dialog to that time. */
    private static void remind(MainActivity a, View trigger, String key, Calendar when) throws Exception {
        // Both pickers are found by their fragment tags, "set-date:" and "set-time:" plus the key.
        trigger.performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) dialog(a, "set-date:" + key);
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A refused date leaves no time fragment, so the method returns and the caller can read
        // the toast.
        if (a.getSupportFragmentManager().findFragmentByTag("set-time:" + key) == null) {
            return;
        }
        TimePickerDialog time = (TimePickerDialog) dialog(a, "set-time:" + key);
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Fires the next alarm as the alarm manager would: its service intent handled by the service. */
    private static Notification fireAlarm() {
        // Takes the earliest scheduled alarm and runs its saved intent through a newly created
        // service; the get(0) fails if nothing was posted.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        Robolectric.buildIntentService(IndividualNotificationService.class, shadowOf(alarm.operation).getSavedIntent())
                .create().handleIntent();
        return shadowOf(notificationManager()).getAllNotifications().get(0);
    }

    /** The notification dialog's snooze button, giving the list of snooze times. */
    private static AlertDialog snoozeList() throws Exception {
        // Relies on the latest dialog being the notification dialog, so it must be called right
        // after the notification launch.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickPreference(PreferenceActivity s, String key) throws Exception {
        ListView list = s.getListView();
        ListAdapter adapter = list.getAdapter();
        // Matches the adapter item by identity with the preference found under the key, then
        // clicks that position; a missing key throws.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == s.findPreference(key)) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    // --- what the user sees -----------------------------------------------------------------

    private static ListView list(Activity a) {
        // The standard list id, found on whichever pager page is shown.
        return (ListView) a.findViewById(android.R.id.list);
    }

    private static View detail() {
        // Reads the static instance, so it reflects the most recently created detail fragment,
        // even across launches.
        return FriendFragment.INSTANCE.getView();
    }

    private static List<String> names(Activity a) {
        List<String> names = new ArrayList<String>();
        ListView list = list(a);
        // Only laid-out children count, and rows without a name view, such as the footer, are
        // skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private static List<String> sorted(List<String> names) {
        // Sorts in place and returns the same list.
        Collections.sort(names);
        return names;
    }

    private static View row(Activity a, String name) {
        ListView list = list(a);
        for (int i = 0; i < list.getChildCount(); i++) {
            // First visible row whose name equals the text; the error lists the visible names.
            if (name.equals(text(list.getChildAt(i), R.id.name))) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + names(a));
    }

    private static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        // Null when the view has no child with that id.
        return view == null ? null : view.getText().toString();
    }

    private static int alarmIcon(View row) {
        // The resource id the icon's drawable was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.set_reminder)).getDrawable()).getCreatedFromResId();
    }

    private static Dialog dialog(MainActivity a, String tag) {
        // Throws if no fragment has that tag.
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void assertCall(Intent call, String number) {
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
        // endsWith allows a prefix before the number, and the message shows the actual number on
        // failure.
        assertTrue(call.getData().getSchemeSpecificPart(), call.getData().getSchemeSpecificPart().endsWith(number));
    }

    private static void assertAlarm(String key, long at) {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Exactly one scheduled alarm, so a second reminder must replace the first.
        assertEquals(1, scheduled.size());
        assertEquals(at, scheduled.get(0).getTriggerAtMs());
        Intent service = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals(IndividualNotificationService.class.getName(), service.getComponent().getClassName());
        assertEquals(key, service.getStringExtra("id"));
    }

    // --- the device and the stores ----------------------------------------------------------

    /** Today plus some days, at that time. */
    private static Calendar at(int days, int hour, int minute) {
        // Seconds and milliseconds stay at the current values; adding days rolls the month and
        // year, so days = 1 on 31 January gives 1 February, and negative days go back.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    private static List<String> events() {
        List<String> events = new ArrayList<String>();
        // Reads every event row's id, title and start, in the provider's order.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] {"_id", "title", "dtstart"}, null, null, null);
        while (c.moveToNext()) events.add(c.getLong(0) + " " + c.getString(1) + " " + c.getLong(2));
        c.close();
        return events;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static SqlAdapter db() {
        // The database adapter named "db", which is also read and written by the app.
        return Persistence.getAdapter(RuntimeEnvironment.getApplication(), "db");
    }

    private static Friend friend(String key) {
        // Query by example using only the id; returns null when no friend has it, as after a
        // delete.
        Friend f = new Friend();
        f.setId(key);
        return db().findFirst(f);
    }

    private static Friend store(String key, long frequency, long nextReminder) {
        // Sets only the id, frequency and reminder. Storing the returned object again with changes
        // updates the row, as jobs 8 and 10 do.
        Friend f = new Friend();
        f.setId(key);
        f.setCallFrequency(frequency);
        f.setNextReminder(nextReminder);
        db().store(f);
        return f;
    }
}
