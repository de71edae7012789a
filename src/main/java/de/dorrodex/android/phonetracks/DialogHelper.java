/*
 * Builds the app's stock dialogs: after a contact is added, an offer to add another; a snooze
 * picker that reschedules a contact's call reminder; and the first-contact prompt with its
 * explanation. The methods returning a Dialog only create it for the caller to show, while
 * showSnoozeDialog shows its own. Both add-more dialogs finish the calling activity on either
 * button, and on yes also start NewEntryActivity.
 */
package de.dorrodex.android.phonetracks;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import com.codeslap.persistence.Persistence;

import de.dorrodex.android.phonetracks.bean.Friend;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class DialogHelper {
	static Dialog dialogAddFreeMore(final Activity context, final String userAdded) {
		// Counts stored Friend rows against a limit of 5: with 3 stored, the message shows 2
		// remaining. The count is taken when the dialog is built, not when it is shown.
		final int remainingContacts = 5 - Persistence.getAdapter(context, "db").count(Friend.class);
		return new AlertDialog.Builder(context)
												.setMessage(context.getString(R.string.add_more_contacts, remainingContacts))
												.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(final DialogInterface dialog, final int which) {
														context.finish();
														final Intent intent = new Intent(context, NewEntryActivity.class);
														context.startActivity(intent);
													}
												}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(final DialogInterface dialogInterface, final int i) {
														context.finish();
													}
												}).setTitle(context.getString(R.string.xuser_added, userAdded)).create();
	}

	/**
	 * Same buttons and title as dialogAddFreeMore, but the message is given no remaining count.
	 */
	static Dialog dialogAddProMore(final Activity context, final String userAdded) {
		return new AlertDialog.Builder(context)
												.setMessage(R.string.add_more_contacts)
												.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(final DialogInterface dialog, final int which) {
														context.finish();
														final Intent intent = new Intent(context, NewEntryActivity.class);
														context.startActivity(intent);
													}
												}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(final DialogInterface dialogInterface, final int i) {
														context.finish();
													}
												}).setTitle(context.getString(R.string.xuser_added, userAdded)).create();
	}

	static void showSnoozeDialog(final Context context, final ContactInformation contactInformation) {

		final View v = LayoutInflater.from(context).inflate(R.layout.popup_snooze, null);
		final Spinner spinner = (Spinner) v.findViewById(R.id.options);

		new AlertDialog.Builder(context)
										.setView(v)
										.setTitle(R.string.notification_popup_title)
										.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(final DialogInterface dialog, final int which) {

												final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
												// The contact's lookup key travels as the
												// call_reminder extra; with request code 0 this
												// PendingIntent is used to cancel an alarm set with
												// a matching one before the new time is added.
												final Intent intent = new Intent(context, HomeActivity.class)
																																			.putExtra(
																																					"call_reminder",
																																					contactInformation.mLookupKey);
												final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
														0);

												alarmManager.cancel(pendingIntent);
												final GregorianCalendar cal = new GregorianCalendar();
												cal.setTime(new Date());

												// Spinner positions 0 to 7 add 15 minutes, 30
												// minutes, 1, 2 or 3 hours, or 1, 2 or 3 days to
												// now; position 4 at 10:00 gives 13:00. Any other
												// position leaves the time at now.
												switch (spinner.getSelectedItemPosition()) {
												case 0:
													cal.add(Calendar.MINUTE, 15);
													break;
												case 1:
													cal.add(Calendar.MINUTE, 30);
													break;
												case 2:
													cal.add(Calendar.HOUR_OF_DAY, 1);
													break;
												case 3:
													cal.add(Calendar.HOUR_OF_DAY, 2);
													break;
												case 4:
													cal.add(Calendar.HOUR_OF_DAY, 3);
													break;
												case 5:
													cal.add(Calendar.DAY_OF_YEAR, 1);
													break;
												case 6:
													cal.add(Calendar.DAY_OF_YEAR, 2);
													break;
												case 7:
													cal.add(Calendar.DAY_OF_YEAR, 3);
													break;
												}

												AlarmHelper.addCallAlarm(context, contactInformation.mLookupKey,
														cal.getTimeInMillis());
											}
										}).setNegativeButton(R.string.cancel, null).setIcon(R.drawable.ic_dialog_time).show();

	}

	/**
	 * Both buttons forward to the given View listeners with a null view, so those listeners must
	 * not use the view; a null listener leaves its button only closing the dialog.
	 */
	static Dialog dialogFirstContact(final Context context, final View.OnClickListener okListener,
																	final View.OnClickListener explainListener) {
		return new AlertDialog.Builder(context)
												.setTitle(R.string.get_started)
												.setMessage(R.string.pick_someone_you_would_like_to_touch)
												.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(final DialogInterface dialogInterface, final int i) {
														if (okListener != null) {
															okListener.onClick(null);
														}
													}
												})
												.setNegativeButton(R.string.explain, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(final DialogInterface dialogInterface, final int i) {
														if (explainListener != null) {
															explainListener.onClick(null);
														}
													}
												}).create();
	}

	/**
	 * Single-button variant: okay forwards to okListener with a null view, and a null listener
	 * just closes the dialog.
	 */
	static Dialog explainFirstContact(final Context context, final View.OnClickListener okListener) {
		return new AlertDialog.Builder(context)
												.setMessage(R.string.first_contact_explanation)
												.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(final DialogInterface dialogInterface, final int i) {
														if (okListener != null) {
															okListener.onClick(null);
														}
													}
												}).create();
	}
}
