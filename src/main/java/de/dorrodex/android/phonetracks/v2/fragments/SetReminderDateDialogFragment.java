/*
 * Shows a date picker preset to today; once a date that is not in the past is confirmed, it opens
 * SetReminderTimeDialogFragment. The time dialog gets the same "friend-id" argument and the chosen
 * date in millis. The callback stored here is passed on to the time dialog, which calls it after
 * the reminder is saved.
 */
package de.dorrodex.android.phonetracks.v2.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.Toast;

import de.dorrodex.android.phonetracks.R;

import java.lang.reflect.Field;
import java.util.Calendar;

public class SetReminderDateDialogFragment extends DialogFragment {

    private OnDateTimeSetCallback mOnDateTimeSetCallback;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        // No date-set listener is passed; the OK button set below reads the picker itself.
        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setButton(Dialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // the picker is only reachable through the dialog's private field
                    Field datePickerField = DatePickerDialog.class.getDeclaredField("mDatePicker");
                    datePickerField.setAccessible(true);
                    DatePicker datePicker = (DatePicker) datePickerField.get(dialog);
                    handlePositiveResult(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                } catch(Exception e) {
                    // Any failure while reading the picker is only logged, and the dialog closes
                    // without opening the time step.
                    Log.e(SetReminderDateDialogFragment.class.getSimpleName(), "Error handling result", e);
                }
            }
        });
        return dialog;
    }

    private void handlePositiveResult(int year, int month, int day) {
        // The picked date keeps the current time of day; the time dialog later overwrites the
        // hour, minute and second.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // The check is against today's midnight, so any date of today passes: picking today is
        // accepted, while picking yesterday shows past_alarm.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.HOUR_OF_DAY, 0);
        if(calendar.before(now)) {
            Toast.makeText(getActivity(), R.string.past_alarm, Toast.LENGTH_SHORT).show();
        } else {
            SetReminderTimeDialogFragment fragment = new SetReminderTimeDialogFragment();
            Bundle args = new Bundle();
            // The arguments must contain "friend-id"; it is copied into the time dialog and also
            // used in its fragment tag.
            args.putString("friend-id", getArguments().getString("friend-id"));
            args.putLong("date", calendar.getTimeInMillis());
            fragment.setArguments(args);
            fragment.setOnDateTimeSetCallback(mOnDateTimeSetCallback);
            fragment.show(getFragmentManager(), "set-time:" + getArguments().getString("friend-id"));
        }
    }

    public void setOnDateTimeSetCallback(OnDateTimeSetCallback onDateTimeSetCallback) {
        mOnDateTimeSetCallback = onDateTimeSetCallback;
    }

    public static interface OnDateTimeSetCallback {
        public void onDateTimeSet(long dateTimeInMillis);
    }
}
