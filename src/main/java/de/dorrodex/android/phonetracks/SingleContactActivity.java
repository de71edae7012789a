/*
 * Shows one tracked contact: the stored Friend is loaded by the lookup key passed in the intent,
 * turned into a ContactInformation, and used to fill the page with the photo, days since the last
 * call, the call goal or the days until the next reminder, and a photo frame colored by call
 * state. A user preference picks between a layout with a notes list, backed by a cursor over the
 * notes database filtered to the contact's phone numbers, and a layout without one. A contact with
 * no call frequency is sent to the settings screen first, and cancelling there deletes it and
 * closes the page. Intent flags open a reminder notification dialog or a call reminder popup,
 * whose options turn into a calendar time that is handed to the snooze and alarm helper. A right
 * swipe, the back key or the "all" button close the page with a slide animation.
 */
package de.dorrodex.android.phonetracks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.codeslap.persistence.Persistence;
import com.codeslap.persistence.RawQuery;
import com.codeslap.persistence.SqlAdapter;

import de.dorrodex.android.phonetracks.bean.Friend;
import de.dorrodex.android.phonetracks.bean.Note;
import de.dorrodex.android.phonetracks.bean.UserPrefs;
import de.dorrodex.android.phonetracks.helper.FlurryHelper;
import de.dorrodex.android.phonetracks.helper.Helper;
import de.dorrodex.android.phonetracks.helper.PurchaseHelper;
import de.dorrodex.android.phonetracks.utils.BitmapHelper;
import de.dorrodex.android.phonetracks.utils.BitmapObserver;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class SingleContactActivity extends BaseActivity implements GestureDetector.OnGestureListener,
        AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Intent extra keys: two boolean flags that choose which popup opens on start, and the contact
     * lookup key string that is also forwarded to the settings screen.
     */
    static final String NOTIFICATION_EXTRA = "notification";
    static final String CALL_REMINDER_EXTRA = "call_reminder";
    static final String CONTACT_EXTRA = "contact";
    /**
     * Ids passed to showDialog and resolved in onCreateDialog; the two add-more ids are offered
     * after a new contact's settings are saved.
     */
    private static final int REMIND_ME_DIALOG = 45431;
    private static final int NOTIFICATION_DIALOG = 45434;

    private static final int REQUEST_CONTACT_SETTINGS = 483800;

    private static final int ADD_MORE_FREE_DIALOG = 32423;
    private static final int ADD_MORE_PRO_DIALOG = 84534;

    /**
     * Positions in the remind-me spinner, compared in setCallReminder against
     * getSelectedItemPosition, so each value follows the order of the spinner's options rather
     * than any meaning of its own.
     */
    private static final int CHOOSE_TIME = 4;
    private static final int REMINDER_TOMORROW = 1;
    private static final int REMINDER_LATER = 0;
    private static final int THIS_WEEK = 2;
    private static final int THIS_WEEKEND = 3;

    private GestureDetector mGestureDetector;

    private Friend mFriend;
    private ContactInformation mContactInformation;
    /**
     * Set in onCreate when the contact has no call frequency yet. It decides whether cancelling
     * settings deletes the friend and whether the add-more dialogs may appear.
     */
    private boolean mNewContact = false;

    private SqlAdapter mFriendsAdapter;

    private RawQuery mNotesDatabase;

    private SqlAdapter mNotesAdapter;

    /**
     * Opened in onCreate whatever the notes setting, requeried in onResume and after each note
     * save or delete, and closed in onDestroy.
     */
    public Cursor mNotesCursor;

    /**
     * Read from preferences once in onCreate; it picks the layout and whether the horizontal frame
     * line is recolored, since that line is only colored in the notes layout.
     */
    private boolean mNotesEnabled = true;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the notes cursor that onCreate opened.
        mNotesCursor.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform requires window features to be requested before setContentView, so this
        // call must stay ahead of the layout choice below.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mGestureDetector = new GestureDetector(this);

        UserPrefs userPrefs = Persistence.quickPref(this, UserPrefs.class);

        mNotesEnabled = userPrefs.isNotes();

        if (mNotesEnabled) {
            setContentView(R.layout.single_contact_page);

            TextView addNote = (TextView) findViewById(R.id.add_note);
            addNote.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Note note = new Note();
                    // A new note is keyed to the contact's first phone number, so this expects the
                    // contact to have at least one number.
                    note.setPhoneNumber(mContactInformation.phoneNumbers.get(0));
                    showNoteDialog(note);
                }
            });
        } else {
            setContentView(R.layout.single_contact_page_no_notes);
        }

        // A Friend holding only the lookup key serves as the query example; findFirst returns the
        // stored record, which replaces it.
        String lookup = getIntent().getStringExtra(CONTACT_EXTRA);
        mFriend = new Friend();
        mFriend.setId(lookup);
        mFriendsAdapter = Persistence.getAdapter(this, "db");
        mFriend = mFriendsAdapter.findFirst(mFriend);

        mContactInformation = ContactInformation.createFromFriend(this, mFriend);

        TextView fullName = (TextView) findViewById(R.id.full_name);
        fullName.setText(mContactInformation.mName);

        findViewById(R.id.all).setOnClickListener(this);
        findViewById(R.id.call).setOnClickListener(this);
        findViewById(R.id.edit).setOnClickListener(this);

        // Fills photo, day counts and frame colors; the same routine runs again after a manual
        // reset.
        populate();

        // A null or zero call frequency marks a contact that has not been set up. The settings
        // screen is started for a result, and onActivityResult then keeps or deletes it.
        if (mContactInformation.callFrequency == null || mContactInformation.callFrequency == 0) {
            mNewContact = true;
            showSettings();
        }

        Helper.setupTypeface(this,
                             true,
                             R.id.call,
                             R.id.callgoal_label,
                             R.id.call_goal_days,
                             R.id.lastspoke_label,
                             R.id.last_spoke_days,
                             R.id.full_name,
                             R.id.lastspoke,
                             R.id.lastspoke_daysago,
                             R.id.callevery);

        // Both handles open the same notes file: the adapter stores, finds and deletes Note
        // objects, while the raw query supplies the cursor behind the list.
        mNotesAdapter = Persistence.getAdapter(this, "notes.sqlite");
        mNotesDatabase = Persistence.getRawQuery(this, "notes.sqlite");

        // With no phone numbers the clause matches no rows, so the list and the analytics count
        // come out empty instead of showing every note.
        String whereClause = SqlHelper.getWhereClause(mContactInformation.phoneNumbers);

        // The cursor is opened even in the no-notes layout because onResume and onDestroy use it
        // unconditionally; rows come newest first.
        mNotesCursor = mNotesDatabase.findAll("note", null, whereClause, null, null, null, "timestamp DESC", null);

        if (mNotesEnabled) {
            ListView view = (ListView) findViewById(R.id.list);
            view.setOnItemClickListener(this);
            view.setAdapter(new NotesAdapter(this, mNotesCursor));

            sendNotesFlurryData();
        }

        // If both flags are set, the notification dialog wins and the call reminder popup is not
        // shown.
        if (getIntent().getBooleanExtra(NOTIFICATION_EXTRA, false)) {
            showDialog(NOTIFICATION_DIALOG);
        } else if (getIntent().getBooleanExtra(CALL_REMINDER_EXTRA, false)) {
            showCallReminderPopup();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the settings request is handled; other request codes fall through with no effect.
        switch (requestCode) {
            case REQUEST_CONTACT_SETTINGS: {
                // A saved result keeps the page open and may offer adding more contacts. A
                // cancelled result closes the page, and for a new contact first deletes the friend
                // row by its lookup key, so a contact abandoned during setup is not kept.
                if (resultCode == RESULT_OK) {
                    tryToAddMoreContacts();
                } else {
                    if (mNewContact) {
                        Friend where = new Friend();
                        where.setId(mContactInformation.mLookupKey);
                        mFriendsAdapter.delete(where);
                        finish();
                    } else {
                        finish();
                    }
                }
                break;
            }
        }
    }

    private void showSettings() {
        // The settings screen gets the same lookup key this page was opened with, plus the
        // new-contact flag.
        Intent intent = new Intent(this, ContactSettings.class);
        String lookup = getIntent().getStringExtra(CONTACT_EXTRA);
        intent.putExtra(CONTACT_EXTRA, lookup);
        intent.putExtra("new_contact_extra", mNewContact);
        startActivityForResult(intent, REQUEST_CONTACT_SETTINGS);
    }

    /**
     * Offers adding another contact only after a new contact is saved and the overall limit is not
     * reached. Purchasers see the pro dialog; others see the free dialog only while the free limit
     * is not yet reached, and otherwise nothing.
     */
    private void tryToAddMoreContacts() {
        if (!mNewContact) {
            return;
        }

        if (Helper.maximumContactsReached(this)) {
            return;
        }

        boolean hasPurchasedAdditionalContacts = PurchaseHelper.hasPurchasedAdditionalContacts(this);

        if (hasPurchasedAdditionalContacts) {
            showDialog(ADD_MORE_PRO_DIALOG);
        } else if (!Helper.maximumFreeContactsReached(this)) {
            showDialog(ADD_MORE_FREE_DIALOG);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Dialogs created here are cached per id by the platform's managed dialog mechanism, so
        // the name and day count filled in below reflect the values at first creation.
        Dialog dialog = null;

        switch (id) {
            case ADD_MORE_FREE_DIALOG: {
                dialog = DialogHelper.dialogAddFreeMore(this, mContactInformation.mName);
                break;
            }
            case ADD_MORE_PRO_DIALOG: {
                dialog = DialogHelper.dialogAddProMore(this, mContactInformation.mName);
                break;
            }
            case NOTIFICATION_DIALOG: {

                View v = getLayoutInflater().inflate(R.layout.popup_notification, null);

                TextView name = (TextView) v.findViewById(R.id.name);
                TextView daysAgo = (TextView) v.findViewById(R.id.days_ago);

                name.setText(mContactInformation.mName.toUpperCase());
                // lastCall is formatted into the "days ago" text; this is the same counter
                // populate shows.
                daysAgo.setText(getString(R.string.x_days_ago, mContactInformation.lastCall));

                dialog = new AlertDialog.Builder(this).setView(v)
                        .setTitle(R.string.notification_popup_title)
                        .setPositiveButton(R.string.remind_me_later, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "Remind me later" chains into the remind-me dialog, where the
                                // actual time is chosen.
                                showDialog(REMIND_ME_DIALOG);
                            }
                        })
                        .setNeutralButton(R.string.call, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Helper.placeCall(SingleContactActivity.this, mContactInformation);
                            }
                        })
                        .setIcon(R.drawable.ic_dialog_time)
                        .create();
                break;
            }
            case REMIND_ME_DIALOG: {
                View v = getLayoutInflater().inflate(R.layout.popup_remind_me, null);
                final Spinner spinner = (Spinner) v.findViewById(R.id.options);
                final DatePicker datePicker = (DatePicker) v.findViewById(R.id.date);

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                        // The date picker is shown only for the choose-time option, position 4;
                        // the other options compute their date from now.
                        datePicker.setVisibility(position == CHOOSE_TIME ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                dialog = new AlertDialog.Builder(this).setView(v)
                        .setTitle(R.string.notification_popup_title)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The spinner and picker are read when OK is pressed, not when the
                                // dialog is built.
                                setCallReminder(spinner, datePicker);
                            }
                        })
                        .setIcon(R.drawable.ic_dialog_time)
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Starts from the current moment, so for the later, tomorrow, week and weekend options the
     * time of day stays the current one. For the weekend on a Thursday, setting Saturday lands two
     * days ahead in the same week. On a Sunday, with Monday as week start, setting Saturday moves
     * back one day and the added week gives the next Saturday. On a Saturday it gives the Saturday
     * a week later, not today.
     */
    private void setCallReminder(Spinner spinner, DatePicker datePicker) {
        String selectedOption = spinner.getSelectedItem().toString();
        GregorianCalendar cal = new GregorianCalendar();
        // Weeks start on Monday whatever the locale, so the day-of-week jumps below stay in step.
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(new Date());
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        switch (spinner.getSelectedItemPosition()) {
            case REMINDER_LATER:
                // Three hours ahead; late in the evening this rolls over into the next day.
                cal.add(Calendar.HOUR_OF_DAY, 3);
                break;
            case REMINDER_TOMORROW:
                cal.add(Calendar.DAY_OF_YEAR, 1);
                break;
            case THIS_WEEK:
                // Example: on a Wednesday this picks the same week's Friday.
                if (dayOfWeek >= Calendar.MONDAY && dayOfWeek <= Calendar.FRIDAY) {
                    // It's not saturday/sunday yet, jump to this friday
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                } else {
                    // it's saturday/sunday already, jump to next Monday
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    // Setting Monday on a Saturday or Sunday moves back to this week's Monday, so
                    // one week is added.
                    cal.add(Calendar.WEEK_OF_YEAR, 1);
                }
                break;
            case THIS_WEEKEND:
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                if (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY) {
                    cal.add(Calendar.WEEK_OF_YEAR, 1);
                }
                break;
            // The picked date is applied while the current time of day is kept, then the method
            // returns early: the alarm is only set once the time dialog is confirmed, and
            // cancelling there sets none.
            case CHOOSE_TIME:
                cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                cal.set(Calendar.MONTH, datePicker.getMonth());
                cal.set(Calendar.YEAR, datePicker.getYear());
                FlurryHelper.pack(this, "Remind Me Later Popup", "option", selectedOption);
                showTimeDialog(cal);
                return;
            // An unknown position leaves the calendar at now and still sets the alarm below.
            default:
                break;
        }

        // Every option except the custom date reports its analytics event and sets the alarm here.
        FlurryHelper.pack(this, "Remind Me Later Popup", "option", selectedOption);
        Helper.updateSnoozeAndAddCallAlarm(this, cal, mContactInformation);
    }

    /**
     * Asks for the hour and minute of an already dated calendar. The date is shown in the title,
     * while the text view for it is filled but hidden.
     */
    private void showTimeDialog(final Calendar calendar) {
        View v = getLayoutInflater().inflate(R.layout.popup_remind_me_time, null);
        final TimePicker timePicker = (TimePicker) v.findViewById(R.id.time);
        final TextView calendarTextView = (TextView) v.findViewById(R.id.calendar);

        timePicker.setIs24HourView(true);
        calendarTextView.setText(DateFormat.getDateInstance().format(calendar.getTime()));
        calendarTextView.setVisibility(View.GONE);

        new AlertDialog.Builder(this).setView(v)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only hour and minute are replaced; seconds and milliseconds stay as they
                        // were when the calendar was created from the current time.
                        calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                        Helper.updateSnoozeAndAddCallAlarm(SingleContactActivity.this, calendar, mContactInformation);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setTitle(DateFormat.getDateInstance().format(calendar.getTime()))
                .setIcon(R.drawable.ic_dialog_time)
                .show();
    }

    /**
     * Popup for an incoming call reminder: call now, or open the shared snooze dialog for this
     * contact.
     */
    private void showCallReminderPopup() {
        View v = getLayoutInflater().inflate(R.layout.popup_call_user, null);
        TextView callUser = (TextView) v.findViewById(R.id.call_user);

        callUser.setText(getString(R.string.call_user, mContactInformation.mName.toUpperCase()));

        new AlertDialog.Builder(this).setView(v)
                .setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Helper.placeCall(SingleContactActivity.this, mContactInformation);
                    }
                })
                .setNeutralButton(R.string.snooze, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        DialogHelper.showSnoozeDialog(SingleContactActivity.this, mContactInformation);
                    }
                })
                .setIcon(R.drawable.ic_dialog_time)
                .setTitle(R.string.dialog_title_info)
                .show();
    }

    /**
     * Runs the same query as the list on a separate cursor and reports the note count and each
     * note's length. Any exception is logged and dropped, so analytics failures do not stop the
     * page from opening.
     */
    private void sendNotesFlurryData() {
        // Send notes flurry events
        try {
            String whereClause = SqlHelper.getWhereClause(mContactInformation.phoneNumbers);

            Cursor cursor = mNotesDatabase.findAll("note", null, whereClause, null, null, null, "timestamp DESC", null);
            FlurryHelper.pack(this, "Notes Count", "Count", cursor.getCount());

            while (cursor.moveToNext()) {
                // A note with null text would throw here; the catch below absorbs it, ending the
                // loop for the remaining notes.
                int noteLength = cursor.getString(cursor.getColumnIndex("note")).length();
                FlurryHelper.pack(this, "Note", "Note Length", noteLength);
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(getPackageName(), "Error sending notes flurry events", e);
        }
    }

    /**
     * The photo comes from the bitmap cache when present. Otherwise the observer gets the lookup
     * key so the image can be set later, and the default picture fills in until then.
     */
    private void populate() {
        TextView fullName = (TextView) findViewById(R.id.full_name);
        fullName.setText(mContactInformation.mName.toUpperCase());

        RoundImageView photo = (RoundImageView) findViewById(R.id.photo);

        Bitmap bm = null;

        // Without a lookup key no load is attempted, so the default picture is used.
        if (mContactInformation.mLookupKey != null) {
            BitmapObserver observer = new BitmapObserver(photo, mContactInformation.mLookupKey, new Handler());
            bm = BitmapHelper.getInstance().getBitmap(mContactInformation.mLookupKey, observer, this);
        }

        if (bm != null) {
            photo.setBitmap(bm);
        } else {
            photo.setBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.default_user_pic));
        }

        UserPrefs userPrefs = Persistence.quickPref(this, UserPrefs.class);

        TextView spokenDays = (TextView) findViewById(R.id.last_spoke_days);

        // In notes mode the day count is shown through a formatted string next to the call goal;
        // without notes the bare number is shown and the call goal slot instead tells how many
        // days remain until the next reminder.
        if (userPrefs.isNotes()) {
            // Notes mode
            if (mContactInformation.lastCall.equals(Integer.MAX_VALUE)) {
                // Never
                spokenDays.setText(R.string.never);
                spokenDays.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                       getResources().getDimension(R.dimen.last_spoke_days_never));
            } else {
                // Normal case: X days ago
                spokenDays.setText(getString(R.string.lastspoke_days, mContactInformation.lastCall));
                spokenDays.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                       getResources().getDimension(R.dimen.last_spoke_days));
            }

            // Fill call goal
            TextView callGoal = (TextView) findViewById(R.id.call_goal_days);
            callGoal.setText(getString(R.string.call_goal_days, mContactInformation.callFrequency));
        } else {
            // Mode without notes
            if (mContactInformation.lastCall.equals(Integer.MAX_VALUE)) {
                // Never
                spokenDays.setText(R.string.never);
                spokenDays.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                       getResources().getDimension(R.dimen.last_spoke_days_never));
            } else {
                spokenDays.setText(String.valueOf(mContactInformation.lastCall));
                spokenDays.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                       getResources().getDimension(R.dimen.last_spoke_days));
            }

            // Fill days until the next reminder
            TextView remindIn = (TextView) findViewById(R.id.callevery);

            // Both times are cut to midnight so whole calendar days are counted. Example: reminder
            // tomorrow at 08:00 and now 23:00 gives 1, shown as "tomorrow"; a reminder today or in
            // the past gives 0 or less and asks to call now.
            DateTime nextReminderTime = new DateTime(mFriend.getNextReminder()).withTime(0, 0, 0, 0);
            DateTime now = DateTime.now().withTime(0, 0, 0, 0);

            int reminderIn = Days.daysBetween(now, nextReminderTime).getDays();

            if (reminderIn <= 0) {
                remindIn.setText(getString(R.string.you_should_call_x_now, mContactInformation.mName));
            } else if (reminderIn == 1) {
                remindIn.setText(R.string.reminder_tomorrow);
            } else {
                remindIn.setText(getString(R.string.reminder_in_days, reminderIn));
            }
        }

        // Color the photo frame by the color state
        Helper.ColorState colorState = Helper.getColorState(mContactInformation.callFrequency,
                mContactInformation.lastCall);
        View bend = findViewById(R.id.frame_photo);
        ImageView circle = (ImageView) findViewById(R.id.circle);
        ImageView horizontalLine = (ImageView) findViewById(R.id.horizontal_line);

        if (colorState == Helper.ColorState.GREEN) {
            circle.setImageResource(R.drawable.user_frame_user_circle_big_green_transparent);
            bend.setBackgroundResource(R.drawable.user_frame_bend_big_green);
            if (mNotesEnabled) {
                horizontalLine.setImageResource(R.drawable.user_frame_horizontal_line_green);
            }
        } else if (colorState == Helper.ColorState.YELLOW) {
            circle.setImageResource(R.drawable.user_frame_user_circle_big_yellow_transparent);
            bend.setBackgroundResource(R.drawable.user_frame_bend_big_yellow_);
            if (mNotesEnabled) {
                horizontalLine.setImageResource(R.drawable.user_frame_horizontal_line_yellow);
            }
        } else if (colorState == Helper.ColorState.RED) {
            circle.setImageResource(R.drawable.user_frame_user_circle_big_red_transparent);
            bend.setBackgroundResource(R.drawable.user_frame_bend_big_red);
            if (mNotesEnabled) {
                horizontalLine.setImageResource(R.drawable.user_frame_horizontal_line_red);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touches on the activity go to the gesture detector; only onFling acts on them.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Don't implement
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // A swipe drifting more than 250 px vertically is ignored. Otherwise it must move more
            // than 120 px to the right at over 200 px/s horizontally; for example from x 100 to x
            // 260 gives 160 and closes the page. A fling still returns true when it did not close
            // anything.
            if (Math.abs(e1.getY() - e2.getY()) > 250) {
                return false;
            }
            // left to right swipe
            if ((e2.getX() - e1.getX()) > 120 && Math.abs(velocityX) > 200) {
                finish();
                overridePendingTransition(R.anim.slide_right, R.anim.slide_out_right);
            }
        } catch (Exception e) {
            Log.w(getPackageName(), "Error detecting gesture", e);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Don't implement
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Don't implement
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // Don't implement
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Don't implement
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back is handled on key down so the page closes with the same slide animation as the
        // swipe and the "all" button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            overridePendingTransition(R.anim.slide_right, R.anim.slide_out_right);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.all: {
                finish();
                overridePendingTransition(R.anim.slide_right, R.anim.slide_out_right);
                break;
            }
            case R.id.call: {
                Helper.placeCall(this, mContactInformation);
                break;
            }
            case R.id.edit: {
                showSettings();
                break;
            }
        }
    }

    /**
     * Creates a new note for the first phone number, the same as the add-note listener and menu
     * item.
     */
    public void onViewClicked(View v) {
        switch (v.getId()) {
            case R.id.add_note: {
                Note note = new Note();
                note.setPhoneNumber(mContactInformation.phoneNumbers.get(0));
                showNoteDialog(note);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate too; it brings back notes changed while the page was away.
        mNotesCursor.requery();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The list row id is the note's id; a Note carrying only that id loads the full stored
        // note.
        Note where = new Note();
        where.setId(id);
        final Note note = mNotesAdapter.findFirst(where);

        showNoteDialog(note);
    }

    /**
     * The same dialog serves new and existing notes. The title always shows today's date, not the
     * note's timestamp.
     */
    private void showNoteDialog(final Note note) {
        final View view = getLayoutInflater().inflate(R.layout.note_dialog, null);
        ((EditText) view.findViewById(R.id.note)).setText(note.getNote());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setIcon(android.R.drawable.ic_dialog_email);
        builder.setTitle(DateFormat.getDateInstance().format(new Date()));
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                // Saving replaces the text and sets the timestamp to now, so an edited note moves
                // to the top of the newest-first list.
                note.setNote(((EditText) view.findViewById(R.id.note)).getText().toString());
                note.setTimestamp(System.currentTimeMillis());

                // The note is stored before the cursor is requeried, so the list shows it.
                mNotesAdapter.store(note);
                mNotesCursor.requery();

                UserPrefs userPrefs = Persistence.quickPref(SingleContactActivity.this, UserPrefs.class);

                // Saving a note while notes are off, reachable through the menu, turns notes on
                // and restarts the page with the same intent so the notes layout is loaded.
                if (!userPrefs.isNotes()) {
                    userPrefs.enableNotes();
                    Persistence.getPreferenceAdapter(SingleContactActivity.this).store(userPrefs);
                    finish();
                    startActivity(getIntent());
                }
            }
        });

        builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // An id of 0 means the note was never stored, so "delete" on a new note only
                // discards the dialog.
                if (note.getId() != 0) {
                    mNotesAdapter.delete(note);
                }
                mNotesCursor.requery();
            }
        });

        builder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean result = false;

        // If the menu fails to inflate, the error is logged and no menu is shown.
        try {
            getMenuInflater().inflate(R.menu.singlecontact, menu);
            result = true;
        } catch (Exception e) {
            Log.e(getPackageName(), "Error inflating menu", e);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Menu items repeat actions found elsewhere: settings, adding a note, plus a manual reset
        // that asks for confirmation first.
        switch (item.getItemId()) {
            case R.id.call_goal: {
                showSettings();
                result = true;
                break;
            }
            case R.id.add_note: {
                Note note = new Note();
                note.setPhoneNumber(mContactInformation.phoneNumbers.get(0));
                showNoteDialog(note);

                result = true;
                break;
            }
            case R.id.reset: {
                showManualResetDialog();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    private void showManualResetDialog() {
        new AlertDialog.Builder(this).setMessage(getString(R.string.confirm_reset_text, mContactInformation.mName))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the reset the contact data is rebuilt from its lookup key and the
                        // page refilled, so the day counts and frame colors show the reset state.
                        Helper.resetContact(SingleContactActivity.this, mContactInformation);
                        mContactInformation = ContactInformation
                                .createFromLookupKey(SingleContactActivity.this, mContactInformation.mLookupKey);
                        populate();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.confirm_reset)
                .show();
    }
}
