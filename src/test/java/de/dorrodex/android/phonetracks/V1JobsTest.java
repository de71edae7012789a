/*
 * End-to-end Robolectric tests of the first UI. Each job test launches activities with launch,
 * follows the intents each screen starts with started, feeds results back with result and pick,
 * and presses dialog buttons. It then checks what the "db" adapter stores, which alarms the shadow
 * AlarmManager holds and what the screen shows. The rule tests after the jobs pin down row colour
 * and order, the five-friend limit, first-call dates, remind-me options, the notification switch
 * and refunds. The helpers idle the main looper after acting, so assertions see work posted from
 * other threads.
 */
package de.dorrodex.android.phonetracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.codeslap.persistence.Persistence;
import com.codeslap.persistence.SqlAdapter;

import de.dorrodex.android.phonetracks.bean.Friend;
import de.dorrodex.android.phonetracks.bean.Note;
import de.dorrodex.android.phonetracks.utils.StringUtils;

import java.util.Calendar;
import java.util.List;

import net.robotmedia.billing.model.Transaction;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The first UI's jobs (13 to 23 in JOBS.md) as a user runs them from HomeActivity on the device
 * stand-in, then the rules they rest on. A tall screen keeps every home row laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class V1JobsTest extends AppHost {

    /**
     * One day in milliseconds; the long literal keeps products such as 3 * DAY in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    // ---- the jobs ----

    @Test
    public void job13_emptyHomeOpensTutorialThenShowsFiveAddSlotsAndUpgradeFooter() throws Exception {
        // With no friend stored, HomeActivity starts the tutorial at once, and the tutorial
        // finishes on its welcome tap.
        HomeActivity home = launch(HomeActivity.class, home());
        TutorialActivity tutorial = launch(TutorialActivity.class, started(home, TutorialActivity.class));
        tutorial.findViewById(R.id.tutorial_welcome).performClick();
        assertTrue(tutorial.isFinishing());
        ListView list = home.getListView();
        // Six rows: five add slots for the free limit, plus the upgrade footer as the last row.
        assertEquals(6, list.getCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.add).getVisibility());
        }
        assertEquals(home.getString(R.string.upgrade), ((TextView) list.getChildAt(5)).getText().toString());
    }

    @Test
    public void job14_emptySlotFirstContactDialogPickerSettingsThenAddMore() throws Exception {
        HomeActivity home = launch(HomeActivity.class, home());
        // Tapping an empty slot with no friend opens the first-contact dialog, and its positive
        // button starts NewEntryActivity.
        tapRow(home, 0);
        button(DialogInterface.BUTTON_POSITIVE);
        Intent entry = started(home, NewEntryActivity.class);
        SingleContactActivity single = launch(SingleContactActivity.class, pick(entry, "anna-becker"));
        // The picked contact is stored at once with frequency 0; saving the settings then gives it
        // the default of 14.
        assertEquals(0, friend("anna-becker").getCallFrequency());
        Intent settingsIntent = started(single, ContactSettings.class);
        assertTrue(settingsIntent.getBooleanExtra(ContactSettings.NEW_CONTACT_EXTRA, false));
        ContactSettings settings = launch(ContactSettings.class, settingsIntent);
        settings.findViewById(R.id.btn_save).performClick();
        // Returns the settings screen's result code to the contact screen, which then offers to
        // add more: 5 slots minus 1 used leaves 4.
        result(single, settingsIntent, settings);
        assertEquals(14, friend("anna-becker").getCallFrequency());
        assertEquals(home.getString(R.string.add_more_contacts, 4), shadowOf(dialog()).getMessage().toString());
        // An OK result for the entry request makes HomeActivity reload, so after idling the first
        // row names the new contact.
        shadowOf(home).receiveResult(entry, Activity.RESULT_OK, null);
        idle();
        assertTrue(rowName(home, 0).startsWith("Anna Becker\n"));
        button(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(started(single, NewEntryActivity.class));
    }

    @Test
    public void job15_settingsShowStoredValuesSaveSchedulesAndBecomeDefaults() throws Exception {
        // The store arguments are lookup key, frequency in days, reminder day, best time and next
        // reminder millis.
        store("anna-becker", 7, 5, "08:00 PM", 0);
        SingleContactActivity single = launch(SingleContactActivity.class, single("anna-becker"));
        single.findViewById(R.id.edit).performClick();
        Intent settingsIntent = started(single, ContactSettings.class);
        ContactSettings settings = launch(ContactSettings.class, settingsIntent);
        assertEquals("7", text(settings, R.id.lbl_days_counter_frequency));
        assertEquals("5", text(settings, R.id.lbl_day_notification_counter));
        // A stored "08:00 PM" shows up as the night choice.
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_night)).isChecked());
        ((SeekBar) settings.findViewById(R.id.seek_bar_days)).setProgress(15);
        // The custom choice must be checked before its time label opens the picker.
        settings.findViewById(R.id.radio_custom).performClick();
        settings.findViewById(R.id.lbl_custom_time).performClick();
        TimePickerDialog timeDialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 18:30 is kept as "06:30 PM", the same 12-hour text the stored best times use.
        timeDialog.updateTime(18, 30);
        button(DialogInterface.BUTTON_POSITIVE);
        settings.findViewById(R.id.btn_save).performClick();
        Friend anna = friend("anna-becker");
        // Progress 15 on the seek bar is saved as frequency 20, so the bar's progress sits 5 below
        // the day count.
        assertEquals(20, anna.getCallFrequency());
        assertEquals("06:30 PM", anna.getBestTimeFrame());
        // last qualifying call 3 days ago, reminder on day 5 of the period, at 18:30
        long expected = DateTime.now().withTimeAtStartOfDay().plusDays(2).withTime(18, 30, 0, 0).getMillis();
        assertEquals(expected, anna.getNextReminder());
        // The one scheduled alarm fires at the stored reminder, so saving also scheduled it.
        assertEquals(expected, alarms(settings).get(0).getTriggerAtMs());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // A friend with frequency 0 and no time opens with the values saved last, 20 days and the
        // custom 06:30 PM.
        store("bernd-krause", 0, 0, null, 0);
        ContactSettings next = launch(ContactSettings.class, started(launch(SingleContactActivity.class,
                single("bernd-krause")), ContactSettings.class));
        assertEquals("20", text(next, R.id.lbl_days_counter_frequency));
        assertTrue(((RadioButton) next.findViewById(R.id.radio_custom)).isChecked());
        assertEquals("06:30 PM", text(next, R.id.lbl_custom_time));
    }

    @Test
    public void job16_singleContactShowsCallsResetsEditsAndGoesBack() throws Exception {
        // The next reminder is 2 days away, shown as reminder_in_days with 2; the frame drawable
        // is checked by its resource id.
        store("anna-becker", 7, 7, "08:00 AM", DateTime.now().plusDays(2).getMillis());
        HomeActivity home = launch(HomeActivity.class, home());
        tapRow(home, 0);
        SingleContactActivity single = launch(SingleContactActivity.class, started(home, SingleContactActivity.class));
        assertEquals("ANNA BECKER", text(single, R.id.full_name));
        assertEquals("3", text(single, R.id.last_spoke_days));
        assertEquals(single.getString(R.string.reminder_in_days, 2), text(single, R.id.callevery));
        assertEquals(R.drawable.user_frame_bend_big_yellow_,
                shadowOf(single.findViewById(R.id.frame_photo).getBackground()).getCreatedFromResId());
        single.findViewById(R.id.call).performClick();
        // Position 1 in the call dialog is the contact's second number, and it is dialled with
        // ACTION_CALL.
        dialog().getListView().performItemClick(null, 1, 1);
        Intent call = shadowOf(single).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getData().getSchemeSpecificPart().endsWith("(030) 555-0101"));
        // Reset from the menu and its confirmation bring the last-spoke count to 0.
        shadowOf(single).clickMenuItem(R.id.reset);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", text(single, R.id.last_spoke_days));
        single.findViewById(R.id.edit).performClick();
        assertNotNull(started(single, ContactSettings.class));
        // The all button finishes the contact screen to go back to the list.
        single.findViewById(R.id.all).performClick();
        assertTrue(single.isFinishing());
        SingleContactActivity swiped = launch(SingleContactActivity.class, single("anna-becker"));
        long t = SystemClock.uptimeMillis();
        // A drag from x 10 to x 300 at the same height counts as a swipe and finishes the screen
        // as well.
        swiped.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        swiped.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 300, 0));
        swiped.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 300, 0));
        assertTrue(swiped.isFinishing());
    }

    @Test
    public void job17_firstNoteTurnsNotesOnThenNotesAreAddedEditedDeletedNewestFirst() throws Exception {
        store("anna-becker", 7, 7, "08:00 AM", 0);
        SingleContactActivity single = launch(SingleContactActivity.class, single("anna-becker"));
        // With notes off the layout has no list at all.
        assertNull(single.findViewById(R.id.list));
        // The first note from the menu saves, turns notes on and restarts the contact screen, so a
        // second one is started with the notes layout.
        shadowOf(single).clickMenuItem(R.id.add_note);
        saveNote("first");
        assertTrue(single.isFinishing());
        SingleContactActivity notes = launch(SingleContactActivity.class, started(single, SingleContactActivity.class));
        notes.findViewById(R.id.add_note).performClick();
        saveNote("second");
        ListView list = (ListView) notes.findViewById(R.id.list);
        // Newest first: the second note is row 0, and its timestamp holds today's day of month.
        assertEquals("second", noteText(list, 0));
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.timestamp)).getText().toString()
                .contains(String.valueOf(DateTime.now().getDayOfMonth())));
        // Row 1 is the older note; after the edit it is at row 0, so the order follows the time of
        // the last change.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals("first", ((EditText) dialog().findViewById(R.id.note)).getText().toString());
        saveNote("first, edited");
        assertEquals("first, edited", noteText(list, 0));
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // The negative button on an existing note deletes it.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, list.getCount());
        // Notes live in their own adapter, notes.sqlite, not in "db", and each note keeps the
        // contact's phone number.
        List<Note> stored = Persistence.getAdapter(notes, "notes.sqlite").findAll(Note.class);
        assertEquals(1, stored.size());
        assertEquals("first, edited", stored.get(0).getNote());
        assertEquals("+49 170 1234567", stored.get(0).getPhoneNumber());
    }

    @Test
    public void job18_remindMeLaterSetsCallAlarmThatOpensCallPopupWhoseSnoozeSetsANewOne() throws Exception {
        store("anna-becker", 7, 7, "08:00 AM", 0);
        // The notification extra makes the contact screen open its notification dialog; the
        // positive button there opens remind me.
        SingleContactActivity single = launch(SingleContactActivity.class,
                single("anna-becker").putExtra("notification", true));
        button(DialogInterface.BUTTON_POSITIVE);
        long before = System.currentTimeMillis();
        ((Spinner) dialog().findViewById(R.id.options)).setSelection(1);
        button(DialogInterface.BUTTON_POSITIVE);
        // Option 1 is one day: the snooze lies within a minute after the time before the click
        // plus DAY.
        long snooze = friend("anna-becker").getSnooze();
        assertTrue(snooze - before - DAY >= 0 && snooze - before - DAY < 60000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(single).get(0);
        assertEquals(snooze, alarm.getTriggerAtMs());
        // The alarm's saved intent launches HomeActivity, which passes the call reminder on to
        // SingleContactActivity as the call popup.
        HomeActivity home = launch(HomeActivity.class, shadowOf(alarm.operation).getSavedIntent());
        SingleContactActivity popup = launch(SingleContactActivity.class, started(home, SingleContactActivity.class));
        assertEquals(popup.getString(R.string.call_user, "ANNA BECKER"),
                ((TextView) dialog().findViewById(R.id.call_user)).getText().toString());
        // Neutral in the popup is snooze; its option 7 is three days, and the old call alarm is
        // replaced, so one alarm remains.
        button(DialogInterface.BUTTON_NEUTRAL);
        ((Spinner) dialog().findViewById(R.id.options)).setSelection(7);
        long snoozed = System.currentTimeMillis();
        button(DialogInterface.BUTTON_POSITIVE);
        List<ShadowAlarmManager.ScheduledAlarm> after = alarms(popup);
        assertEquals(1, after.size());
        assertTrue(after.get(0).getTriggerAtMs() - snoozed - 3 * DAY < 60000);
        assertTrue(after.get(0).getTriggerAtMs() >= snoozed + 3 * DAY);
    }

    @Test
    public void job19_notificationsIntentOpensOneContactOrListsSeveralWithSnooze() throws Exception {
        store("anna-becker", 7, 7, "08:00 AM", 0);
        store("bernd-krause", 14, 14, "08:00 AM", 0);
        // A single key in the notifications extra opens that contact directly.
        HomeActivity one = launch(HomeActivity.class, home().putExtra("notifications", new String[] {"anna-becker"}));
        launch(SingleContactActivity.class, started(one, SingleContactActivity.class));
        assertEquals("ANNA BECKER", ((TextView) dialog().findViewById(R.id.name)).getText().toString());
        HomeActivity several = launch(HomeActivity.class,
                home().putExtra("notifications", new String[] {"anna-becker", "bernd-krause"}));
        // Several keys are listed as rows in a dialog instead of opening a contact.
        assertNull(started(several, SingleContactActivity.class));
        ListView rows = dialog().getListView();
        // Worked: the first friend has frequency 7 and a call 3 days ago, so 4 days are left
        // before the deadline; the second has 14 and a call 20 days ago, so 6 days overdue.
        assertEquals(several.getString(R.string.notification_inapp_before_deadline, "Anna Becker", 4L), rowText(rows, 0));
        assertEquals(several.getString(R.string.notification_inapp, "Bernd Krause", 6L), rowText(rows, 1));
        // Snooze on the second row changes its text and pushes its snooze more than two days
        // ahead.
        rows.getChildAt(1).findViewById(R.id.snooze).performClick();
        idle();
        assertEquals(several.getString(R.string.notification_inapp_snoozed, "Bernd Krause"), rowText(rows, 1));
        assertTrue(friend("bernd-krause").getSnooze() > System.currentTimeMillis() + 2 * DAY);
    }

    @Test
    public void job20_settingsDeleteUserOpensEditModeWhereATapDeletesAFriend() throws Exception {
        store("anna-becker", 7, 7, "08:00 AM", 0);
        store("bernd-krause", 14, 14, "08:00 AM", 0);
        HomeActivity home = launch(HomeActivity.class, home());
        // The edit button on home opens the settings screen.
        home.findViewById(R.id.edit).performClick();
        Intent settingsIntent = started(home, SettingsActivity.class);
        SettingsActivity settings = launch(SettingsActivity.class, settingsIntent);
        // Each of these keys must be a preference on the settings screen.
        for (String key : new String[] {"call_length_limit", "notes", "notifications", "vibration", "led", "max_reminder_number"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        tapPreference(settings, "call_length_limit");
        ((EditText) dialog().findViewById(android.R.id.edit)).setText("30");
        // Setting the call length limit to 30 is what changes the count seen after the delete
        // reloads the list.
        button(DialogInterface.BUTTON_POSITIVE);
        // delete_user finishes the settings screen, and its result puts home into edit mode with
        // save and the delete marks visible.
        tapPreference(settings, "delete_user");
        assertTrue(settings.isFinishing());
        result(home, settingsIntent, settings);
        assertEquals(View.VISIBLE, home.findViewById(R.id.save).getVisibility());
        assertEquals(View.VISIBLE, home.getListView().getChildAt(0).findViewById(R.id.delete).getVisibility());
        String name = rowName(home, 0).split("\n")[0];
        tapRow(home, 0);
        assertEquals(home.getString(R.string.confirm_delete_user, name), shadowOf(dialog()).getMessage().toString());
        // Confirming deletes one of the two friends and reloads the list under the new call limit.
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, db().count(Friend.class));
        // the list is reloaded: a call over 30 s of yesterday counts now
        assertEquals("1", ((TextView) home.getListView().getChildAt(0).findViewById(R.id.number)).getText().toString());
        home.findViewById(R.id.save).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.edit).getVisibility());
        // menu_organize enters edit mode again, and back then leaves edit mode without finishing
        // the activity.
        shadowOf(home).clickMenuItem(R.id.menu_organize);
        assertEquals(View.VISIBLE, home.findViewById(R.id.save).getVisibility());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, home.findViewById(R.id.save).getVisibility());
        assertFalse(home.isFinishing());
    }

    @Test
    @Config(qualifiers = "+xhdpi")
    public void job21_helpWithNoFriendReadsGetStartedAndOpensNewEntry() throws Exception {
        // With no friend, help shows its first-use page, and the button's text size is checked
        // against the dimension at xhdpi.
        HomeActivity home = launch(HomeActivity.class, home());
        home.findViewById(R.id.help).performClick();
        HelpActivity help = launch(HelpActivity.class, started(home, HelpActivity.class));
        assertNotNull(help.findViewById(R.id.help_first));
        TextView button = (TextView) help.findViewById(R.id.btn_welcome);
        assertEquals(help.getString(R.string.get_started), button.getText().toString());
        assertEquals(help.getResources().getDimension(R.dimen.get_started), button.getTextSize(), 0.01);
        button.performClick();
        assertNotNull(started(help, NewEntryActivity.class));
        assertTrue(help.isFinishing());
    }

    @Test
    public void job22_menuRatesInMarketAndMailsFeedback() throws Exception {
        HomeActivity home = launch(HomeActivity.class, home());
        shadowOf(home).clickMenuItem(R.id.menu_rate);
        // A null class takes the next started intent of any kind, because these outside intents
        // carry no component.
        Intent rate = started(home, null);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=de.dorrodex.android.phonetracks", rate.getDataString());
        shadowOf(home).clickMenuItem(R.id.menu_email);
        Intent chooser = started(home, null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void job23_upgradeFooterRequestsThePurchaseAndToastsTheUnpaidAnswer() throws Exception {
        HomeActivity home = launch(HomeActivity.class, home());
        // Billing is unavailable on the test host, so the purchase request ends in a toast.
        home.findViewById(R.id.click_to_upgrade).performClick();
        assertEquals(home.getString(R.string.in_app_billing_unavailable), ShadowToast.getTextOfLatestToast());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void rowColourFollowsDaysSinceLastQualifyingCallAgainstFrequencyAndNeverIsRed() throws Exception {
        store("anna-becker", 14, 7, "08:00 AM", 0);       // 3 of 14 days: green
        store("bernd-krause", 30, 7, "08:00 AM", DateTime.now().plusDays(1).getMillis()); // 20 of 30: yellow
        store("eva-lorenz", 90, 7, "08:00 AM", 0);        // missed calls only: never, red
        HomeActivity home = launch(HomeActivity.class, home());
        // never-called friends come first, then the nearest to red
        assertRow(home, 0, "Eva Lorenz", home.getString(R.string.never), R.drawable.user_frame_horizontal_line_red);
        assertRow(home, 1, "Bernd Krause", "20", R.drawable.user_frame_horizontal_line_yellow);
        assertRow(home, 2, "Anna Becker", "3", R.drawable.user_frame_horizontal_line_green);
        assertTrue(rowName(home, 1).endsWith(home.getString(R.string.reminder_at,
                StringUtils.formatReminder(new DateTime(friend("bernd-krause").getNextReminder())))));
        assertTrue(rowName(home, 2).endsWith(home.getString(R.string.no_reminder_set)));
        // A second never-called friend ties with the first on rank.
        store("frank-weber", 7, 7, "08:00 AM", 0);        // never as well: equal to Eva, order kept
        home = launch(HomeActivity.class, home());
        String first = rowName(home, 0);
        shadowOf(home).clickMenuItem(R.id.menu_organize);
        idle();
        // The first row is the same after organize, so tied rows keep their order.
        assertEquals(first, rowName(home, 0));
    }

    @Test
    public void newContactIsNotKeptWithoutPhoneNumberOrWhenItsSettingsAreCancelled() throws Exception {
        HomeActivity home = launch(HomeActivity.class, home());
        // Negative on the first-contact dialog shows the explanation, and its positive goes on to
        // the picker.
        tapRow(home, 0);
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(home.getString(R.string.first_contact_explanation), shadowOf(dialog()).getMessage().toString());
        button(DialogInterface.BUTTON_POSITIVE);
        // A contact without a number opens no contact screen, shows a toast and stores nothing.
        assertNull(pick(started(home, NewEntryActivity.class), "clara-vogel"));
        assertEquals(home.getString(R.string.no_phone_number), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db().count(Friend.class));
        store("david-ernst", 0, 0, null, 0);
        SingleContactActivity single = launch(SingleContactActivity.class, single("david-ernst"));
        Intent settingsIntent = started(single, ContactSettings.class);
        ContactSettings settings = launch(ContactSettings.class, settingsIntent);
        // Cancelling the settings of a new friend, one with frequency 0, deletes it and closes the
        // contact screen.
        settings.findViewById(R.id.btn_cancel).performClick();
        result(single, settingsIntent, settings);
        assertEquals(0, db().count(Friend.class));
        assertTrue(single.isFinishing());
    }

    @Test
    public void firstCallDateMustBeAfterToday() throws Exception {
        store("david-ernst", 0, 0, null, 0);
        SingleContactActivity single = launch(SingleContactActivity.class, single("david-ernst"));
        ContactSettings settings = launch(ContactSettings.class, started(single, ContactSettings.class));
        // Saving a friend that was never called asks for a first call date.
        settings.findViewById(R.id.btn_save).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DateTime today = DateTime.now();
        // DatePicker months are zero-based, hence one less than Joda's 1-based month.
        date.updateDate(today.getYear(), today.getMonthOfYear() - 1, today.getDayOfMonth());
        button(DialogInterface.BUTTON_POSITIVE);
        // Today is refused with an error dialog, and no reminder is stored.
        assertEquals(settings.getString(R.string.you_must_choose_a_right_date), shadowOf(dialog()).getMessage().toString());
        assertEquals(0, friend("david-ernst").getNextReminder());
        button(DialogInterface.BUTTON_POSITIVE);
        // Closing the error leaves the same date picker showing for another try.
        assertTrue(ShadowDialog.getLatestDialog() == date && date.isShowing());
        DateTime tomorrow = today.plusDays(1);
        date.updateDate(tomorrow.getYear(), tomorrow.getMonthOfYear() - 1, tomorrow.getDayOfMonth());
        button(DialogInterface.BUTTON_POSITIVE);
        // Tomorrow is accepted and stored at the start of that day, and the frequency gets the
        // default 14.
        assertEquals(tomorrow.withTimeAtStartOfDay().getMillis(), friend("david-ernst").getNextReminder());
        assertEquals(14, friend("david-ernst").getCallFrequency());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void remindMeOptionsStoreTheSnoozeAndSetTheCallAlarmForTheContact() throws Exception {
        store("anna-becker", 7, 7, "08:00 AM", 0);
        SingleContactActivity single = launch(SingleContactActivity.class,
                single("anna-becker").putExtra("notification", true));
        AlertDialog notification = dialog();
        long now = System.currentTimeMillis();
        // Option 0 lands about three hours ahead.
        assertTrue(remindMe(notification, 0) - now - 3 * 60 * 60 * 1000 < 60000);
        Calendar week = calendar(remindMe(notification, 2));
        // Option 2 lands on a Friday or a Monday within five days, depending on today's weekday.
        assertTrue(week.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY || week.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY);
        assertTrue(week.getTimeInMillis() - now < 5 * DAY);
        Calendar weekend = calendar(remindMe(notification, 3));
        // Option 3 is the coming Saturday, less than a week ahead.
        assertEquals(Calendar.SATURDAY, weekend.get(Calendar.DAY_OF_WEEK));
        assertTrue(weekend.getTimeInMillis() > now && weekend.getTimeInMillis() - now < 7 * DAY);
        notification.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog remind = dialog();
        ((Spinner) remind.findViewById(R.id.options)).setSelection(4);
        // Option 4 takes a date from the picker, then a time in a second dialog; the snooze is
        // compared to the minute.
        DateTime day = DateTime.now().plusDays(5);
        ((DatePicker) remind.findViewById(R.id.date)).updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        button(DialogInterface.BUTTON_POSITIVE);
        TimePicker time = (TimePicker) dialog().findViewById(R.id.time);
        time.setHour(17);
        time.setMinute(45);
        button(DialogInterface.BUTTON_POSITIVE);
        long chosen = friend("anna-becker").getSnooze();
        assertEquals(day.withTime(17, 45, 0, 0).getMillis() / 60000, chosen / 60000);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms(single);
        // After five choices there is still one call alarm, because each one replaces the same
        // PendingIntent.
        assertEquals(1, alarms.size());
        assertEquals(chosen, alarms.get(0).getTriggerAtMs());
        Intent opens = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("anna-becker", opens.getStringExtra(HomeActivity.EXTRA_CALL_REMINDER));
    }

    @Test
    @Config(qualifiers = "+xhdpi")
    public void notesSettingSwitchesBetweenDaysUntilReminderAndCallGoalLayouts() throws Exception {
        store("anna-becker", 7, 7, "08:00 AM", DateTime.now().plusDays(1).getMillis());
        SingleContactActivity off = launch(SingleContactActivity.class, single("anna-becker"));
        // With notes off, callevery reads reminder tomorrow for a reminder one day away, and there
        // is no add_note.
        assertEquals(off.getString(R.string.reminder_tomorrow), text(off, R.id.callevery));
        assertEquals("3", text(off, R.id.last_spoke_days));
        float size = off.getResources().getDimension(R.dimen.last_spoke_days);
        assertEquals(size, ((TextView) off.findViewById(R.id.last_spoke_days)).getTextSize(), 0.01);
        assertNull(off.findViewById(R.id.add_note));
        SettingsActivity settings = launch(SettingsActivity.class, new Intent(off, SettingsActivity.class));
        // Tapping the notes preference turns it on; the next contact screen shows the call-goal
        // layout with the same text size.
        tapPreference(settings, "notes");
        SingleContactActivity on = launch(SingleContactActivity.class, single("anna-becker"));
        assertEquals(on.getString(R.string.call_goal_days, 7), text(on, R.id.call_goal_days));
        assertEquals(on.getString(R.string.lastspoke_days, 3), text(on, R.id.last_spoke_days));
        assertEquals(size, ((TextView) on.findViewById(R.id.last_spoke_days)).getTextSize(), 0.01);
        assertNull(on.findViewById(R.id.callevery));
        assertEquals(View.VISIBLE, on.findViewById(R.id.add_note).getVisibility());
    }

    @Test
    public void freeLimitOfFiveEndsAddingAndAsksTheUnpaidBillingStandIn() throws Exception {
        // Four stored friends plus the one picked below reach the free limit of five.
        for (String key : new String[] {"anna-becker", "bernd-krause", "david-ernst", "eva-lorenz"}) {
            store(key, 7, 7, "08:00 AM", 0);
        }
        HomeActivity home = launch(HomeActivity.class, home());
        tapRow(home, 4);
        SingleContactActivity single = launch(SingleContactActivity.class, pick(started(home, NewEntryActivity.class), "frank-weber"));
        Intent settingsIntent = started(single, ContactSettings.class);
        ContactSettings settings = launch(ContactSettings.class, settingsIntent);
        settings.findViewById(R.id.btn_save).performClick();
        DateTime tomorrow = DateTime.now().plusDays(1);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(tomorrow.getYear(),
                tomorrow.getMonthOfYear() - 1, tomorrow.getDayOfMonth());
        button(DialogInterface.BUTTON_POSITIVE);
        // Dialogs are cleared so that the null check below proves no add-more dialog follows at
        // the limit.
        ShadowDialog.reset();
        result(single, settingsIntent, settings);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(5, db().count(Friend.class));
        HomeActivity full = launch(HomeActivity.class, home());
        // Row 5 is the upgrade footer; tapping it asks billing, which is unavailable here, so no
        // entry screen starts.
        tapRow(full, 5);
        assertEquals(full.getString(R.string.in_app_billing_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(started(full, NewEntryActivity.class));
    }

    @Test
    public void switchingNotificationsOffRemovesEveryReminderAlarmAndOnSetsThemAgain() throws Exception {
        long in2Days = DateTime.now().plusDays(2).getMillis();
        store("anna-becker", 7, 7, "08:00 AM", in2Days);
        store("bernd-krause", 14, 14, "08:00 AM", in2Days + DAY);
        HomeActivity home = launch(HomeActivity.class, home());
        // The alarms are set directly here, one per friend.
        AlarmHelper.setupAllAlarms(home);
        idle();
        assertEquals(2, alarms(home).size());
        home.findViewById(R.id.edit).performClick();
        SettingsActivity settings = launch(SettingsActivity.class, started(home, SettingsActivity.class));
        // The first tap turns notifications off and every reminder alarm is cancelled; the second
        // turns them on and both are set again.
        tapPreference(settings, "notifications");
        assertEquals(0, alarms(home).size());
        tapPreference(settings, "notifications");
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms(home);
        assertEquals(2, alarms.size());
        Intent service = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(IndividualNotificationService.class.getName(), service.getComponent().getClassName());
        // Each alarm starts IndividualNotificationService at the stored next reminder.
        assertEquals(in2Days, alarms.get(0).getTriggerAtMs());
    }

    @Test
    public void refundOrCancelDeletesFriendsPastFive() throws Exception {
        String[] keys = {"anna-becker", "bernd-krause", "david-ernst", "eva-lorenz", "frank-weber", "greta-schmidt"};
        for (String key : keys) {
            store(key, 7, 7, "08:00 AM", 0);
        }
        HomeActivity home = launch(HomeActivity.class, home());
        // A refund of the upgrade item deletes the friends past five, here the last one stored.
        home.onPurchaseStateChanged("add.ten.contacts", Transaction.PurchaseState.REFUNDED);
        assertEquals(5, db().count(Friend.class));
        assertNull(friend("greta-schmidt"));
    }

    // ---- helpers ----

    private static Intent home() {
        return new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
    }

    private static Intent single(String key) {
        return new Intent(RuntimeEnvironment.getApplication(), SingleContactActivity.class).putExtra("contact", key);
    }

    /**
     * setup runs create, start and resume, and the idle lets loaders deliver before the caller
     * looks.
     */
    private static <T extends Activity> T launch(Class<T> cls, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** The next activity that {@code from} started of the given class (any class for null). */
    private static Intent started(Activity from, Class<?> cls) {
        // Intents are consumed while searching, so the ones skipped are gone for later calls; an
        // intent without a component matches only a null class.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (cls == null || i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /** NewEntryActivity gets the picker's answer for the contact; returns what it opens. */
    private static Intent pick(Intent entryIntent, String key) throws InterruptedException {
        NewEntryActivity entry = launch(NewEntryActivity.class, entryIntent);
        // NewEntryActivity starts an ACTION_PICK for a result, and the reply is a contacts lookup
        // URI carrying the key.
        Intent picker = shadowOf(entry).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(entry).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/lookup/" + key + "/1")));
        idle();
        assertTrue(entry.isFinishing());
        return started(entry, SingleContactActivity.class);
    }

    /**
     * Passes the child's result code back with no data, as a finished child would.
     */
    private static void result(Activity to, Intent request, Activity from) throws InterruptedException {
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), null);
        idle();
    }

    /**
     * A nextReminder of 0 means none, which AlarmHelper.setupAlarmFor skips.
     */
    private static void store(String key, long frequency, long day, String time, long nextReminder) {
        Friend friend = new Friend();
        friend.setId(key);
        friend.setCallFrequency(frequency);
        friend.setNotificationDay(day);
        friend.setBestTimeFrame(time);
        friend.setNextReminder(nextReminder);
        db().store(friend);
    }

    private static Friend friend(String key) {
        // Matches on the lookupkey column; the refund test expects null when no row matches.
        return db().findFirst(Friend.class, "lookupkey = ?", new String[] {key});
    }

    private static SqlAdapter db() {
        return Persistence.getAdapter(RuntimeEnvironment.getApplication(), "db");
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void button(int which) throws InterruptedException {
        // The latest dialog is the target, so after the idle any dialog this click opens becomes
        // the new latest.
        dialog().getButton(which).performClick();
        idle();
    }

    private static void saveNote(String text) throws InterruptedException {
        ((EditText) dialog().findViewById(R.id.note)).setText(text);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks option {@code position} in the remind-me dialog that the notification dialog opens. */
    private static long remindMe(AlertDialog notification, int position) throws InterruptedException {
        notification.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((Spinner) dialog().findViewById(R.id.options)).setSelection(position);
        button(DialogInterface.BUTTON_POSITIVE);
        long snooze = friend("anna-becker").getSnooze();
        // The first scheduled alarm must open the call reminder for this contact.
        Intent opens = shadowOf(alarms(notification.getContext()).get(0).operation).getSavedIntent();
        assertEquals("anna-becker", opens.getStringExtra(HomeActivity.EXTRA_CALL_REMINDER));
        return snooze;
    }

    private static Calendar calendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static void tapRow(HomeActivity home, int position) throws InterruptedException {
        ListView list = home.getListView();
        // The row's own view is passed along, so the click handler sees the view the list shows.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    private static void tapPreference(SettingsActivity settings, String key) throws InterruptedException {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The position also serves as the id; the preference row is found by its key.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static String rowName(HomeActivity home, int position) {
        return ((TextView) home.getListView().getChildAt(position).findViewById(R.id.full_name)).getText().toString();
    }

    private static void assertRow(HomeActivity home, int position, String name, String days, int line) {
        View row = home.getListView().getChildAt(position);
        // The name is the first line of full_name, followed by a newline and the reminder text.
        assertTrue(rowName(home, position).startsWith(name + "\n"));
        assertEquals(days, ((TextView) row.findViewById(R.id.number)).getText().toString());
        // The line colour is checked through the drawable's resource id.
        assertEquals(line, shadowOf(((ImageView) row.findViewById(R.id.horizontal_line)).getDrawable()).getCreatedFromResId());
    }

    private static String noteText(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.note)).getText().toString();
    }

    private static String rowText(ListView rows, int position) {
        return ((TextView) rows.getChildAt(position).findViewById(R.id.text)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
