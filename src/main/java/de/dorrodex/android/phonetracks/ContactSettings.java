/*
 * Lets the user set, for one stored contact, how often to call (in days), which day of that period
 * to be reminded on, and a preferred time of day, then saves these to the Friend record and
 * schedules its alarm. onCreate loads the Friend by the lookup key from the intent and fills the
 * seek bars and radio buttons either from that record or, for a new contact, from the last saved
 * LastConfig. The labels hold the working values: the seek bar callbacks write day counts into
 * them and save() parses them back. If no future reminder can be computed, save() opens a date
 * picker, and the picker's listener calls save() again with mChosenFirstCallDate set for that one
 * call.
 */
package de.dorrodex.android.phonetracks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.codeslap.persistence.Persistence;
import com.codeslap.persistence.PreferencesAdapter;
import com.codeslap.persistence.SqlAdapter;

import de.dorrodex.android.phonetracks.bean.Friend;
import de.dorrodex.android.phonetracks.bean.LastConfig;
import de.dorrodex.android.phonetracks.helper.FlurryHelper;
import de.dorrodex.android.phonetracks.helper.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class ContactSettings extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	public static final String NEW_CONTACT_EXTRA = "new_contact_extra";

	/**
	 * Order matters: the first three ids line up index for index with radioButtonsValues, and the
	 * last (custom) has no preset value, so getBestTimeFrame reads the custom label for it.
	 */
	private static final List<Integer> radioButtons = Arrays.asList(R.id.radio_morning, R.id.radio_noon, R.id.radio_night, R.id.radio_custom);

	private static final List<String> radioButtonsValues = Arrays.asList("08:00 AM", "01:00 PM", "08:00 PM");

	private static final String DEFAULT_CUSTOM_TIME = "01:00 PM";

	private static final String MORNING = "08:00 AM";

	private static final String NOON = "01:00 PM";

	private static final String AFTER_NOON = "08:00 PM";

	/**
	 * Strings in this 12-hour US format are what gets stored as the best time frame and shown in
	 * the custom label; the preset strings below must match it exactly for initBestTimeFrame to
	 * recognise them.
	 */
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm a", Locale.US);

	/**
	 * Used only to turn the time picker's hour and minute into a Date that TIME_FORMAT can then
	 * print.
	 */
	private static final SimpleDateFormat TIME_FORMAT_24 = new SimpleDateFormat("HH:mm");

	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog.
	 */
	private static final int MANUAL_REMINDER_DIALOG = 49384;

	private static final int WRONG_DATE_DIALOG = 444343;

	private static final int CHOOSE_TIME_DIALOG = 334343;

	/**
	 * Used as both the call frequency and the notification day when nothing has been saved yet or
	 * the labels cannot be parsed.
	 */
	private static final long DEFAULT_CALL_FREQUENCY = 14;

	private SeekBar mSeekBarDays;

	private SeekBar mSeekBarNotification;

	private TextView mLblDaysCounterFrequency;

	private TextView mLblDayNotificationCounter;

	private TextView mLblCustomTime;

	private ContactInformation mContactInformation;

	private SqlAdapter mFriendsAdapter;

	/**
	 * Non-null only during the save() call made from the date picker listener, so that save()
	 * stores it as the next reminder instead of asking again.
	 */
	private DateTime mChosenFirstCallDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.individual_contact_setting);

		// Read from intent
		final boolean newContact = this.getIntent().getBooleanExtra(ContactSettings.NEW_CONTACT_EXTRA, false);
		final String lookup = this.getIntent().getStringExtra("contact");
		Friend friend = new Friend();
		friend.setId(lookup);

		mFriendsAdapter = Persistence.getAdapter(this, "db");
		// The Friend passed in carries only the id, which is what the lookup matches on.
		final Friend storedFriend = mFriendsAdapter.findFirst(friend);
		mContactInformation = ContactInformation.createFromFriend(this, storedFriend);

		final TextView lblFrequency = (TextView) findViewById(R.id.lbl_call_frequency);
		lblFrequency.setText(getString(R.string.how_often_would_you_like_to_call, mContactInformation.mName));
		mLblDaysCounterFrequency = (TextView) findViewById(R.id.lbl_days_counter_frequency);
		mLblDayNotificationCounter = (TextView) findViewById(R.id.lbl_day_notification_counter);
		mLblCustomTime = (TextView) findViewById(R.id.lbl_custom_time);

		// Init listener
		mSeekBarDays = (SeekBar) findViewById(R.id.seek_bar_days);
		mSeekBarNotification = (SeekBar) findViewById(R.id.seek_bar_day_notification);

		mLblCustomTime.setOnClickListener(this);
		mSeekBarNotification.setOnSeekBarChangeListener(this);
		mSeekBarDays.setOnSeekBarChangeListener(this);

		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);

		// New contacts start from the settings last saved for any contact, existing ones from
		// their own record.
		if (newContact)
			initNewWidgets();
		else
			initOldWidgets(storedFriend);

		for (int i : radioButtons) {
			final RadioButton button = (RadioButton) findViewById(i);
			button.setOnClickListener(this);
		}

		Helper.setupTypeface(this, true, R.id.lbl_call_frequency, R.id.lbl_days_frequency, R.id.lbl_days_counter_frequency, R.id.lbl_which_day, R.id.lbl_day_notification, R.id.lbl_day_notification_counter,
				R.id.lbl_best_time, R.id.radio_morning, R.id.radio_noon, R.id.radio_night, R.id.radio_custom, R.id.btn_save, R.id.btn_cancel, R.id.lbl_custom_time);

	}

	@Override
	public void onClick(View view) {
		// The radio buttons act as one group by hand: every button except the clicked one is
		// unchecked. customTimeVisible runs once per button, so the last pass, for the custom
		// button, decides whether the custom time label is shown.
		if (radioButtons.contains(view.getId()))
			for (int i : radioButtons) {
				final RadioButton button = (RadioButton) findViewById(i);
				if (view != button) {
					button.setChecked(false);
				}
				customTimeVisible(i == R.id.radio_custom && button.isChecked());
			}
		else {
			switch (view.getId()) {
			case R.id.lbl_custom_time:
				showDialog(CHOOSE_TIME_DIALOG);
				break;
			case R.id.btn_save:
				save();
				break;
			case R.id.btn_cancel:
				cancel();
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case MANUAL_REMINDER_DIALOG:
			// Defaults the picker to tomorrow; the month is lowered by one because
			// DatePickerDialog counts months from 0 while Joda counts from 1. The dialog cannot be
			// cancelled and its second button is cleared, so a date has to be picked.
			final DateTime now = DateTime.now().plusDays(1);
			dialog = new DatePickerDialog(this, mDatePickerListener, now.getYear(), now.getMonthOfYear() - 1, now.getDayOfMonth());
			final DatePickerDialog d = ((DatePickerDialog) dialog);
			d.setCancelable(false);
			d.setButton2(null, (DialogInterface.OnClickListener) null);
			d.setMessage(getString(R.string.overdue_for_chatting));
			break;
		case CHOOSE_TIME_DIALOG:
			try {
				// Starts the picker at the time currently shown in the custom label; if that text
				// does not parse, dialog stays null.
				final Date timePickerDate = TIME_FORMAT.parse(mLblCustomTime.getText().toString());
				dialog = new TimePickerDialog(this, mOnTimeSetListener, timePickerDate.getHours(), timePickerDate.getMinutes(), false);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			break;
		case WRONG_DATE_DIALOG:
			// Confirming the error reopens the date picker, so the user is asked again until an
			// accepted date is chosen.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.you_must_choose_a_right_date).setCancelable(false).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					showDialog(MANUAL_REMINDER_DIALOG);
				}
			}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (mSeekBarDays == seekBar) {
			// Progress 0 to 14 maps to 1 to 15 days; 15 to 19 map to 20, 30, 45, 60 and 90 days.
			// For example progress 17 shows 45.
			if (progress < 15)
				mLblDaysCounterFrequency.setText(String.valueOf(progress + 1));
			else if (progress == 15)
				mLblDaysCounterFrequency.setText(String.valueOf(20));
			else if (progress == 16)
				mLblDaysCounterFrequency.setText(String.valueOf(30));
			else if (progress == 17)
				mLblDaysCounterFrequency.setText(String.valueOf(45));
			else if (progress == 18)
				mLblDaysCounterFrequency.setText(String.valueOf(60));
			else if (progress == 19)
				mLblDaysCounterFrequency.setText(String.valueOf(90));

			// The notification day ranges over 1 to frequency, so the notification bar's max
			// becomes frequency - 1; with 45 days the max is 44, which displays as day 45.
			final int frequency = Integer.parseInt(mLblDaysCounterFrequency.getText().toString());
			mSeekBarNotification.setMax(frequency - 1);
			if (mSeekBarNotification.getProgress() > frequency) {
				mSeekBarNotification.setProgress(mSeekBarNotification.getMax());
				onProgressChanged(mSeekBarNotification, mSeekBarNotification.getMax() - 1, false);
			}
		} else if (mSeekBarNotification == seekBar)
			mLblDayNotificationCounter.setText(String.valueOf(progress + 1));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private final DatePickerDialog.OnDateSetListener mDatePickerListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
			// Midnight of the picked day, with the month shifted back to Joda's 1-based count.
			final DateTime chosen = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0);
			DateTime bestTime = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0);
			try {
				// Only the hour, minute, second and millis of the parsed best time are used below;
				// if parsing fails, the midnight fallback stays.
				bestTime = new DateTime(TIME_FORMAT.parse(ContactSettings.this.getBestTimeFrame()).getTime());
			} catch (ParseException e) {
				// Do nothing
			}

			// Today at the best time. The picked day at midnight must be after this, so picking
			// today is always rejected and any later day is accepted.
			final DateTime now = DateTime.now().withTime(bestTime.getHourOfDay(), bestTime.getMinuteOfHour(), bestTime.getSecondOfMinute(), bestTime.getMillisOfSecond());

			if (!chosen.isAfter(now)) {
				showDialog(WRONG_DATE_DIALOG);
			} else {
				mChosenFirstCallDate = chosen;
				save();
				mChosenFirstCallDate = null;
			}
		}
	};

	private final TimePickerDialog.OnTimeSetListener mOnTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
			try {
				// Builds a string such as "14:5", which parses as 14:05 and is shown as 02:05 PM.
				final Date date = TIME_FORMAT_24.parse(hourOfDay + ":" + minute);
				mLblCustomTime.setText(TIME_FORMAT.format(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	};

	private void initOldWidgets(Friend storedFriend) {
		final long callFrequency = storedFriend.getCallFrequency();
		final long notfyDay = storedFriend.getNotificationDay();

		initSeekBars(callFrequency, notfyDay);
		initBestTimeFrame(storedFriend.getBestTimeFrame());
	}

	private void initNewWidgets() {
		final LastConfig lastConfig = Persistence.quickPref(this, LastConfig.class);
		long callFrequency, notfyDay;
		// A stored call frequency of 0 is taken to mean no LastConfig exists yet, so 14 days and
		// notification day 14 are used.
		if (lastConfig.getCallFrequency() == 0) {
			callFrequency = DEFAULT_CALL_FREQUENCY;
			notfyDay = DEFAULT_CALL_FREQUENCY;
		} else {
			callFrequency = lastConfig.getCallFrequency();
			notfyDay = lastConfig.getNotificationDay();
		}

		initSeekBars(callFrequency, notfyDay);
		initBestTimeFrame(lastConfig.getBestTimeFrame());
	}

	private void initBestTimeFrame(final String frame) {
		if (frame == null) {
			// The custom label still gets a value so the time picker has something to parse later;
			// noon is preselected.
			mLblCustomTime.setText(DEFAULT_CUSTOM_TIME);
			checkRadioButton(R.id.radio_noon);
		} else {
			mLblCustomTime.setText(frame);
			if (MORNING.equals(frame)) {
				checkRadioButton(R.id.radio_morning);
			} else if (NOON.equals(frame)) {
				checkRadioButton(R.id.radio_noon);
			} else if (AFTER_NOON.equals(frame)) {
				checkRadioButton(R.id.radio_night);
			} else {
				// Any other string is treated as a custom time; the label is made visible here
				// because onClick's visibility logic only runs on clicks.
				checkRadioButton(R.id.radio_custom);
				mLblCustomTime.setVisibility(View.VISIBLE);
			}
		}
	}

	private void initSeekBars(final long callFrequency, final long notfyDay) {
		mLblDaysCounterFrequency.setText(String.valueOf(callFrequency));
		// Inverse of the mapping in onProgressChanged: 14 days gives progress 13, 45 gives 17. The
		// listeners are already attached, so a changed progress also runs onProgressChanged, which
		// is why the notification bar's max, progress and label are set again afterwards.
		if (callFrequency <= 15)
			mSeekBarDays.setProgress((int) callFrequency - 1);
		else if (callFrequency == 20)
			mSeekBarDays.setProgress(15);
		else if (callFrequency == 30)
			mSeekBarDays.setProgress(16);
		else if (callFrequency == 45)
			mSeekBarDays.setProgress(17);
		else if (callFrequency == 60)
			mSeekBarDays.setProgress(18);
		else if (callFrequency == 90)
			mSeekBarDays.setProgress(19);
		mSeekBarNotification.setMax((int) callFrequency - 1);
		mSeekBarNotification.setProgress((int) notfyDay - 1);
		mLblDayNotificationCounter.setText(String.valueOf(notfyDay));
	}

	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void checkRadioButton(final int resId) {
		for (int i : radioButtons) {
			final RadioButton button = (RadioButton) findViewById(i);
			button.setChecked(resId == i);
		}
	}

	private void customTimeVisible(final boolean customTime) {
		findViewById(R.id.lbl_custom_time).setVisibility(customTime ? View.VISIBLE : View.INVISIBLE);
	}

	private void save() {
		// Both counts are read back from the labels; whatever fails to parse keeps its default and
		// the error is logged.
		long callFrequency = DEFAULT_CALL_FREQUENCY, notificationDay = DEFAULT_CALL_FREQUENCY;
		try {
			callFrequency = Long.valueOf(mLblDaysCounterFrequency.getText().toString());
			notificationDay = Long.valueOf(mLblDayNotificationCounter.getText().toString());
		} catch (Exception e) {
			Log.e(getPackageName(), "Error parsing days: " + mLblDaysCounterFrequency.getText().toString(), e);
		}

		FlurryHelper.pack(this, "Call Frequency", "Call Frequency", callFrequency);

		Friend friend = new Friend();
		friend.setId(mContactInformation.mLookupKey);
		// The record is read again by lookup key so the update below writes the new values over
		// it.
		final Friend storedFriend = mFriendsAdapter.findFirst(friend);
		storedFriend.setCallFrequency(callFrequency);

		mContactInformation.callFrequency = callFrequency;

		storedFriend.setNotificationDay(notificationDay);
		storedFriend.setBestTimeFrame(getBestTimeFrame());

		final DateTime nextNotificationTime = AlarmHelper.getNextNotificationTime(storedFriend, mContactInformation);
		if (nextNotificationTime != null)
			storedFriend.setNextReminder(nextNotificationTime.getMillis());
		else
			storedFriend.setNextReminder(Integer.MAX_VALUE);

		// A contact whose lastCall is Integer.MAX_VALUE, or whose reminder is missing or already
		// past, needs a first-call date: save() stops here and shows the date picker, whose
		// listener calls save() again with mChosenFirstCallDate set.
		if (mContactInformation.lastCall.intValue() == Integer.MAX_VALUE || nextNotificationTime == null || nextNotificationTime.isBeforeNow()) {
			if (mChosenFirstCallDate == null) {
				showDialog(MANUAL_REMINDER_DIALOG);
				return;
			}
			storedFriend.setNextReminder(mChosenFirstCallDate.getMillis());
		}

		// friend, holding only the id, selects the stored row that storedFriend replaces.
		mFriendsAdapter.update(storedFriend, friend);

		AlarmHelper.setupAlarmFor(this, storedFriend);

		final PreferencesAdapter prefs = Persistence.getPreferenceAdapter(this);

		// The same values are kept as LastConfig so the next new contact starts with them in
		// initNewWidgets.
		final LastConfig lastConfig = new LastConfig();
		lastConfig.setCallFrequency(callFrequency);
		lastConfig.setNotificationDay(notificationDay);
		lastConfig.setBestTimeFrame(getBestTimeFrame());

		prefs.store(lastConfig);

		setResult(RESULT_OK);
		finish();
	}

	private String getBestTimeFrame() {
		String frame = null;
		// Only the first three buttons are scanned because only they have preset values; with
		// radio_night checked the result is 08:00 PM. If none of them is checked, the custom
		// label's text is returned.
		for (int i = 0, radioButtonsSize = radioButtons.size() - 1; i < radioButtonsSize; i++) {
			int j = radioButtons.get(i);
			final RadioButton button = (RadioButton) findViewById(j);
			if (button.isChecked()) {
				frame = radioButtonsValues.get(i);
				break;
			}
		}

		if (frame == null)
			frame = mLblCustomTime.getText().toString();
		return frame;
	}
}
