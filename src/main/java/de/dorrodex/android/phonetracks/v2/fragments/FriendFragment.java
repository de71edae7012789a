/*
 * Shows and edits one tracked friend, chosen by the "detail.tab.friend.id" preference, and loads
 * that friend from the "db" persistence adapter. On each resume, update() reloads the friend,
 * fills the views and starts a background thread that loads the contact photo, which is handed
 * back to the UI thread through mHandler. showProperView() then shows one of three panels: call
 * frequency not set, reminder not set, or all set. Clicks and menu items change the stored Friend
 * or preferences, then ask MainActivity to rebuild its tabs or pager so the screen is redrawn.
 */
package de.dorrodex.android.phonetracks.v2.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.codeslap.persistence.Persistence;
import com.codeslap.persistence.SqlAdapter;

import de.dorrodex.android.phonetracks.ContactInformation;
import de.dorrodex.android.phonetracks.R;
import de.dorrodex.android.phonetracks.bean.Friend;
import de.dorrodex.android.phonetracks.helper.Helper;
import de.dorrodex.android.phonetracks.v2.activities.MainActivity;
import de.dorrodex.android.phonetracks.v2.activities.SettingsActivity;
import de.dorrodex.android.phonetracks.v2.helper.CalendarHelper;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Uses a seek bar whose index maps to a call frequency in days, through
 * getCallFrequencyValueFromIndex and getCallFrequencyIndexFromValue.
 */
public class FriendFragment extends SherlockFragment implements View.OnClickListener {

	/**
	 * Set in onCreate to the most recently created instance, so other code can reach the live
	 * fragment.
	 */
	static public FriendFragment INSTANCE = null;

	/**
	 * The friend being shown; null until update() runs, so click and menu handlers that read it
	 * assume update() has already run.
	 */
	private Friend mFriend;

	/**
	 * Contact details such as name, lookup key and days since the last call, rebuilt from mFriend
	 * on every update().
	 */
	private ContactInformation mContactInformation;

	private DateFormat mDateFormat;

	/**
	 * Created in onCreate on the main thread, so posts from the photo thread run on the UI thread.
	 */
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mDateFormat = new SimpleDateFormat(
				getString(R.string.dateformat_friend));
		mHandler = new Handler();
		INSTANCE = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_friend, container, false);
	}

	/**
	 * Registers this fragment for every clickable area of the layout; onClick tells them apart by
	 * view id.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.call).setOnClickListener(this);
		view.findViewById(R.id.cancel).setOnClickListener(this);
		view.findViewById(R.id.set).setOnClickListener(this);
		view.findViewById(R.id.call_reminder_not_set).setOnClickListener(this);
		view.findViewById(R.id.all_set_call_frequency_wrapper)
				.setOnClickListener(this);
		view.findViewById(R.id.all_set_call_reminder_wrapper)
				.setOnClickListener(this);
		view.findViewById(R.id.all_set_last_spoke_wrapper).setOnClickListener(
				this);
		((SeekBar) view.findViewById(R.id.call_frequency))
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// Updates the day count and hint text live while the slider moves; nothing is
					// stored until the "set" button is pressed.
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						View v = getView();
						if (v != null) {
							TextView number = (TextView) v
									.findViewById(R.id.call_frequency_number);
							TextView hint = (TextView) v
									.findViewById(R.id.call_frequency_hint);
							if (number != null)
								number.setText(""
										+ getCallFrequencyValueFromIndex(progress));
							// The hint needs the contact name, which exists only after update()
							// has run.
							if (hint != null && mContactInformation != null) {
								hint.setText(getString(
										R.string.all_set_call_frequency_hint,
										mContactInformation.mName,
										getCallFrequencyValueFromIndex(progress)));
							}
						}
					}
				});
	}

	/**
	 * update() runs only when a friend is selected; with no id stored, the views keep their
	 * inflated defaults.
	 */
	@Override
	public void onResume() {
		super.onResume();
		String id = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString("detail.tab.friend.id", null);
		if (id != null)
			update();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.call) {
			// The call button only dials once a reminder exists; update() shows a gray icon in
			// that case instead of green.
			if (mFriend.getNextReminder() > 0)
				Helper.placeCall(getActivity(), mContactInformation);
		} else if (view.getId() == R.id.cancel) {
			// Clearing the selected id and rebuilding the tabs leaves this friend's detail view.
			PreferenceManager
					.getDefaultSharedPreferences(getActivity())
					.edit()
					.remove("detail.tab.friend.id")
					.commit();
			((MainActivity) getActivity()).updateTabs(false);
		} else if (view.getId() == R.id.set) {// call frequency "set"
			// Turns the slider position into days, for example progress 8 gives 21 days.
			final long callFreq = getCallFrequencyValueFromIndex(((SeekBar) getView()
					.findViewById(R.id.call_frequency)).getProgress());
			mFriend.setCallFrequency(callFreq);
			// Remembers the chosen frequency as the default for the next friend whose frequency is
			// not set.
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
					.putLong("last.call.frequency", callFreq).commit();
			// The friend must be stored before the pager is rebuilt, so the rebuilt page reads the
			// new frequency.
			Persistence.getAdapter(getActivity(), "db").store(mFriend);
			((MainActivity) getActivity()).updateViewPagerAdapter();
		} else if (view.getId() == R.id.call_reminder_not_set) {// reminder set
																// box
			SetReminderDateDialogFragment dialog = new SetReminderDateDialogFragment();
			// The dialog finds the friend by this id, so the argument must match mFriend's id.
			Bundle args = new Bundle();
			args.putString("friend-id", mFriend.getId());
			dialog.setArguments(args);
			dialog.setOnDateTimeSetCallback(new SetReminderDateDialogFragment.OnDateTimeSetCallback() {

				@Override
				public void onDateTimeSet(long timeInMillis) {
					((MainActivity) getActivity()).updateViewPagerAdapter();
				}
			});
			// The tag includes the friend id, so dialogs for different friends get separate
			// fragment tags.
			dialog.show(getFragmentManager(), "set-date:" + mFriend.getId());
		} else if (view.getId() == R.id.all_set_call_reminder_wrapper) {
			SetReminderDateDialogFragment dialog = new SetReminderDateDialogFragment();
			Bundle args = new Bundle();
			args.putString("friend-id", mFriend.getId());
			dialog.setArguments(args);
			// Same dialog as the reminder-not-set box, but on success it rebuilds the tabs instead
			// of only the pager adapter.
			dialog.setOnDateTimeSetCallback(new SetReminderDateDialogFragment.OnDateTimeSetCallback() {

				@Override
				public void onDateTimeSet(long timeInMillis) {
					((MainActivity) getActivity()).updateTabs(false);
				}
			});
			dialog.show(getFragmentManager(), "set-date:" + mFriend.getId());
		} else if (view.getId() == R.id.all_set_call_frequency_wrapper) {
			// Saves the current frequency before clearing it, so when the slider is reset,
			// getCallFrequencyIndexFromValue(-1) falls back to this saved value.
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
					.putLong("last.call.frequency", mFriend.getCallFrequency())
					.commit();
			// -1 marks the call frequency as not set
			mFriend.setCallFrequency(-1);

			// Storing -1 makes showProperView pick the "frequency not set" panel after the tabs
			// rebuild.
			SqlAdapter sqlAdapter = Persistence.getAdapter(getActivity(), "db");
			sqlAdapter.store(mFriend);
			((MainActivity) getActivity()).updateTabs(false);
		} else if (view.getId() == R.id.all_set_last_spoke_wrapper){
			// Asks for confirmation before resetting the last-spoke data.
			new AlertDialog.Builder(getActivity())
			.setMessage(R.string.v2_confirm_reset)
			.setPositiveButton(R.string.v2_reset, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reloads the friend after the reset so the last-spoke value is shown again.
					Helper.resetContact(getActivity(), mFriend);
					update();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
		}
	}

	/**
	 * Maps slider index to days: 0 to 6 give 1 to 7, 7 gives 14, 8 gives 21, 9 gives 30, 10 gives
	 * 60; anything else, such as 11 or a negative index, gives 90.
	 */
	private long getCallFrequencyValueFromIndex(int index) {
		long days = 90;
		if (index < 7 && index >= 0) {
			days = index + 1;
		} else if (index == 7)
			days = 14;
		else if (index == 8)
			days = 21;
		else if (index == 9)
			days = 30;
		else if (index == 10)
			days = 60;

		return days;
	}

	/**
	 * Inverse of getCallFrequencyValueFromIndex for the 12 known values; for example 90 gives 11.
	 */
	private int getCallFrequencyIndexFromValue(long days) {
		int index;
		// A value of 0 or below, or a day count not in the table such as 45, uses the stored
		// "last.call.frequency" instead (default 30, which gives index 9).
		if (days <= 7 && days > 0)
			index = (int) days - 1;
		else if (days == 14)
			index = 7;
		else if (days == 21)
			index = 8;
		else if (days == 30)
			index = 9;
		else if (days == 60)
			index = 10;
		else if (days == 90)
			index = 11;
		else// falls back to the last used call frequency
			index = getCallFrequencyIndexFromValue(PreferenceManager
					.getDefaultSharedPreferences(getActivity())
					.getLong("last.call.frequency", 30));
		return index;
	}

	/**
	 * Reads the friend id again from preferences rather than from a field, so it always shows the
	 * current selection.
	 */
	public void update() {
		// The progress spinner is shown for the duration of this method and hidden at its end.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
				true);
		final String id = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getString("detail.tab.friend.id", null);
		Friend contact = new Friend();
		contact.setId(id);
		// A Friend with only its id set works as the query example; findFirst returns the stored
		// row with that id.
		mFriend = Persistence.getAdapter(getActivity(), "db").findFirst(contact);
		mContactInformation = ContactInformation.createFromFriend(
				getActivity(), mFriend);
		Helper.setupRobotoTypeface(getActivity(), Helper.ROBOTO_FONT.ROBOTO_DEFAULT,
				R.id.all_set_call_frequency_hint,
						R.id.all_set_call_last_spoke_hint,
						R.id.all_set_call_reminder_hint,
						R.id.call_frequency_number, R.id.header,
						R.id.contact_me, R.id.first_phone_call, R.id.tap_here,
						R.id.all_set_call_reminder,
						R.id.all_set_call_frequency,
						R.id.all_set_last_spoke,
						R.id.all_set_last_spoke_value,
						R.id.all_set_frequency_value);
		// The image view is tagged with the friend id before the load starts, so a late result for
		// another friend can be detected.
		final ImageView imageView = (ImageView) getView().findViewById(
				R.id.image);
		imageView.setTag(mFriend.getId());
		// Loading and decoding the photo happens off the UI thread; any exception is only logged,
		// and the image view keeps its old content.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					InputStream is = Helper.getContactPhoto(getActivity(),
							mContactInformation.mLookupKey);
					if (is != null) {
						final Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close();
						if (bitmap != null) {
							// The decoded bitmap is applied on the UI thread through mHandler, and
							// only if the tag still matches mFriend's id.
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									// only apply if the view still shows the same friend
									if (mFriend.getId().equals(imageView.getTag()))
										imageView.setImageBitmap(bitmap);
								}
							});
						}
					}
				} catch (Exception e) {
					Log.e(FriendFragment.class.getSimpleName(), "Error loading image", e);
				}
			}
		}).start();
		
		((TextView) getView().findViewById(R.id.all_set_call_frequency_hint))
				.setText(getString(R.string.all_set_call_frequency_hint,
						mContactInformation.mName, mFriend.getCallFrequency()));
		((TextView) getView().findViewById(R.id.all_set_call_last_spoke_hint))
				.setText(
						mContactInformation.lastCall == Integer.MAX_VALUE ? getString(R.string.all_set_never)
								: getString(
										R.string.all_set_last_spoke_hint,
										mContactInformation.mName,
										mContactInformation.lastCall));
		// A reminder counts as missed once more than one day (86,400,000 ms) has passed since it
		// was due; for example, a reminder due 25 hours ago shows the missed text.
		if ((System.currentTimeMillis() - mFriend.getNextReminder()) > 86400000L)
			((TextView) getView().findViewById(R.id.all_set_call_reminder_hint))
					.setText(R.string.reminder_missed);
		else
			((TextView) getView().findViewById(R.id.all_set_call_reminder_hint))
				.setText(getString(R.string.all_set_call_reminder_hint,
						mDateFormat.format(mFriend.getNextReminder()
								)));
		((TextView) getView().findViewById(R.id.call_frequency_hint))
				.setText(getString(R.string.all_set_call_frequency_hint,
						mContactInformation.mName,
						(mFriend.getCallFrequency() > 0) ? mFriend
								.getCallFrequency() : PreferenceManager
								.getDefaultSharedPreferences(getActivity())
								.getLong("last.call.frequency", 30)));
		((TextView) getView().findViewById(R.id.all_set_last_spoke_value))
				.setText(mContactInformation.lastCall == Integer.MAX_VALUE ? "--"
						: mContactInformation.lastCall+"");
		((TextView) getView().findViewById(R.id.all_set_frequency_value))
				.setText(mFriend.getCallFrequency()+"");
		((SeekBar) getView().findViewById(R.id.call_frequency))
				.setProgress(getCallFrequencyIndexFromValue(mFriend.getCallFrequency()));
		
		((ImageView) getView().findViewById(R.id.call)).setImageResource(mFriend.getNextReminder() > 0 ? R.drawable.phone_icon_green : R.drawable.phone_icon_gray);
		// The panel is chosen after all texts are set, so whichever panel becomes visible already
		// holds current values.
		showProperView();
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
				false);
	}

	/**
	 * Frequency is checked first, so a friend with neither frequency nor reminder shows the
	 * frequency panel; a reminder of 0 or below counts as not set.
	 */
	private void showProperView() {
		// State: Call Frequency not set
		if (mFriend.getCallFrequency() <= 0) {
			getView().findViewById(R.id.call_frequency_not_set).setVisibility(
					View.VISIBLE);
			getView().findViewById(R.id.call_reminder_not_set).setVisibility(
					View.GONE);
			getView().findViewById(R.id.all_set).setVisibility(View.GONE);
			getView().findViewById(R.id.set_frequency_buttons).setVisibility(
					View.VISIBLE);
			((TextView) getView().findViewById(R.id.header)).setText(R.string.all_set_call_frequency);
		}
		// State: Call reminder not set
		else if (mFriend.getNextReminder() <= 0) {
			getView().findViewById(R.id.call_frequency_not_set).setVisibility(
					View.GONE);
			getView().findViewById(R.id.call_reminder_not_set).setVisibility(
					View.VISIBLE);
			getView().findViewById(R.id.all_set).setVisibility(View.GONE);
			getView().findViewById(R.id.set_frequency_buttons).setVisibility(
					View.GONE);
			((TextView) getView().findViewById(R.id.header)).setText(R.string.all_set_call_reminder);
		}
		// State: All set
		else {
			getView().findViewById(R.id.call_frequency_not_set).setVisibility(
					View.GONE);
			getView().findViewById(R.id.call_reminder_not_set).setVisibility(
					View.GONE);
			getView().findViewById(R.id.all_set).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.set_frequency_buttons).setVisibility(
					View.GONE);
			((TextView) getView().findViewById(R.id.header)).setText(R.string.stay_on_track);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.v2_friend, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every handled item returns true; other ids fall through to the superclass.
		if (item.getItemId() == R.id.delete) {
			showDeleteDialog();
			return true;
		} else if (item.getItemId() == R.id.calendar) {
			// Opens the calendar at the next reminder, or at the current time when no reminder is
			// set.
			Intent calIntent = new Intent(Intent.ACTION_VIEW);
			calIntent.setData(Uri.parse("content://com.android.calendar/time/"
					+(mFriend.getNextReminder() > 0 ? mFriend.getNextReminder() : System.currentTimeMillis() )));
			startActivity(calIntent);
			return true;
		}

		else if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(getActivity().getApplicationContext(),
					SettingsActivity.class));
			return true;
		} else if (item.getItemId() == R.id.help) {
			Helper.showHelpDialog(getActivity());
			return true;
		} else if (item.getItemId() == R.id.rate) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.rate_url, getActivity()
							.getPackageName())));
			startActivity(browserIntent);
			return true;
		} else if (item.getItemId() == R.id.feedback) {
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
					Uri.parse("mailto:feedback@mail.example"));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.feedback_subject));
			startActivity(Intent.createChooser(emailIntent, null));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Needs mContactInformation for the message, so it relies on update() having run.
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			// Removes the linked calendar event (only when its id is positive), then the database
			// row, then the selection, before rebuilding the tabs.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// delete calendar reminder
				if(mFriend.getNextReminderEventId()>0)
					CalendarHelper.getInstance().deleteEvent(getActivity(), mFriend.getNextReminderEventId());
				//remove from db
				SqlAdapter sqlAdapter = Persistence.getAdapter(getActivity(), "db");
				sqlAdapter.delete(mFriend);
				// The selected id is cleared after deletion so onResume does not try to load a
				// friend that no longer exists.
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.remove("detail.tab.friend.id").commit();
				((MainActivity)getActivity()).updateTabs(true);
			}
		});
		builder.setMessage(getString(R.string.confirm_delete_user_v2, mContactInformation.mName));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.confirm_delete);
		builder.show();
	}

}
