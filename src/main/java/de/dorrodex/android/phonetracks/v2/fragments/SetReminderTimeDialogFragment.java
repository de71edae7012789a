/*
 * Shows a 24-hour time picker and, on confirmation, combines the chosen hour and minute with the
 * "date" argument into the friend's next reminder. A time in the past is refused with a message.
 * Otherwise the friend named by "friend-id" is loaded and its previous calendar event removed. A
 * new event is inserted when sync is enabled, the row is stored, an alarm is set and the callback
 * gets the reminder time.
 */
package de.dorrodex.android.phonetracks.v2.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;
import android.widget.Toast;

import com.codeslap.persistence.Persistence;
import com.codeslap.persistence.SqlAdapter;

import de.dorrodex.android.phonetracks.AlarmHelper;
import de.dorrodex.android.phonetracks.ContactInformation;
import de.dorrodex.android.phonetracks.R;
import de.dorrodex.android.phonetracks.bean.Friend;
import de.dorrodex.android.phonetracks.v2.helper.CalendarHelper;

import java.util.Calendar;

public class SetReminderTimeDialogFragment extends DialogFragment {

    private SetReminderDateDialogFragment.OnDateTimeSetCallback mOnDateTimeSetCallback;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        // 24-hour picker, set to the current time. OK reaches the listener: the platform's time
        // dialog keeps its own OK click handler, so a button listener set on it is never called.
        return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                handlePositiveResult(hour, minute);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
    }

    private void handlePositiveResult(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Starts from the date millis sent by the date dialog, which still carry that moment's
        // time of day, then overwrites the hour, minute and second.
        calendar.setTimeInMillis(getArguments().getLong("date"));
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        Calendar now = Calendar.getInstance();
        // Unlike the date step, this compares against the exact current time, so a time earlier
        // today is refused.
        if(calendar.before(now)) {
            Toast.makeText(getActivity(), R.string.past_alarm, Toast.LENGTH_SHORT).show();
        } else {
            SqlAdapter sqlAdapter = Persistence.getAdapter(getActivity(), "db");
            Friend friend = new Friend();
            friend.setId(getArguments().getString("friend-id"));
            // Looks up the stored row by example, using a Friend with only its id set.
            Friend f = sqlAdapter.findFirst(friend);
            f.setNextReminder(calendar.getTimeInMillis());
            // Any earlier calendar event is deleted and its id reset to -1, so no stale event is
            // referenced when sync is off.
            if(f.getNextReminderEventId() > 0) {
                CalendarHelper.getInstance().deleteEvent(getActivity(), f.getNextReminderEventId());
                f.setNextReminderEventId(-1);
            }
            // Sync counts as on when the preference is unset; the new event spans 600000 ms, which
            // is ten minutes from the reminder time.
            if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("sync", true)) {
                f.setNextReminderEventId(CalendarHelper.getInstance().insertEvent(getActivity(), getString(R.string.calendar_title, ContactInformation.createFromFriend(getActivity(), f).mName), f.getNextReminder(), f.getNextReminder() + 600000L));
            }
            // The row is stored with the new reminder and event id before the alarm and callback
            // steps run.
            sqlAdapter.store(f);
            AlarmHelper.setupAlarmFor(getActivity(), f);
            // The callback is optional; when set, it receives the same millis that were stored as
            // the reminder.
            if(mOnDateTimeSetCallback != null) mOnDateTimeSetCallback.onDateTimeSet(calendar.getTimeInMillis());
        }
    }

    public void setOnDateTimeSetCallback(SetReminderDateDialogFragment.OnDateTimeSetCallback onDateTimeSetCallback) {
        mOnDateTimeSetCallback = onDateTimeSetCallback;
    }
}
