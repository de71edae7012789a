/*
 * Builds the rows of the notifications dialog, one per ContactInformation. Each row's text is
 * chosen from the snooze time, lastCall and callFrequency. The call button places a call. The
 * snooze button moves snooze forward by up to three days, stores the new time and redraws the row.
 */
package de.dorrodex.android.phonetracks;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.codeslap.persistence.Persistence;
import com.codeslap.persistence.SqlAdapter;

import de.dorrodex.android.phonetracks.bean.Friend;
import de.dorrodex.android.phonetracks.helper.Helper;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * View cycles of notifications
 *
 */
public class NotificationsAdapter extends ArrayAdapter<ContactInformation> {

    public NotificationsAdapter(Context context, List<ContactInformation> items) {
        // simple_list_item_1 is only handed to the superclass; getView inflates notification_item
        // itself.
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final ContactInformation contact = getItem(position);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.notification_item, parent,
                false);
        TextView text = (TextView) v.findViewById(R.id.text);

        // A snooze time in the past means the contact is due and gets a message; a snooze in the
        // future shows the snoozed text and hides the buttons.
        if (contact.snooze < new Date().getTime()) {
            // Integer.MAX_VALUE in lastCall is treated as never called.
            if (contact.lastCall.equals(Integer.MAX_VALUE)) {
                text.setText(getContext().getString(R.string.notification_inapp_never,
                        contact.mName));
            } else {
                // With callFrequency 7, a lastCall of 10 reports an overdue difference of 3, and a
                // lastCall of 4 reports 3 left before the deadline.
                if (contact.lastCall >= contact.callFrequency) {
                    long diff = contact.lastCall - contact.callFrequency;
                    text.setText(getContext().getString(R.string.notification_inapp, contact.mName,
                            diff));
                } else {
                    long diff = contact.callFrequency - contact.lastCall;
                    text.setText(getContext().getString(R.string.notification_inapp_before_deadline,
                            contact.mName, diff));
                }

            }
        } else {
            text.setText(getContext().getString(R.string.notification_inapp_snoozed, contact.mName));
            v.findViewById(R.id.buttons).setVisibility(View.GONE);
        }

        v.findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Requires the adapter's context to be an Activity; HomeActivity passes itself.
                Helper.placeCall((Activity) getContext(), contact);
            }

        });
        v.findViewById(R.id.snooze).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SqlAdapter adapter = Persistence.getAdapter(getContext(),
                        "db");
                GregorianCalendar cal = new GregorianCalendar();
                // The snooze lasts min(callFrequency, 3) days: a frequency of 2 gives 2 days, 10
                // gives 3, and 0 gives no delay.
                if (contact.callFrequency < 3) {
                    cal.add(GregorianCalendar.DAY_OF_YEAR, contact.callFrequency.intValue());
                } else {
                    cal.add(GregorianCalendar.DAY_OF_YEAR, 3);
                }
                // The stored Friend is reloaded by lookupkey, and its snooze is set and written
                // back. The in-memory contact is then updated so the redraw shows the snoozed
                // text.
                Friend f = adapter.findFirst(Friend.class, "lookupkey = ?",
                        new String[] { contact.mLookupKey });
                f.setSnooze(cal.getTime().getTime());
                adapter.update(f, "lookupkey = ?", new String[] { contact.mLookupKey });
                contact.snooze = cal.getTime().getTime();
                notifyDataSetChanged();
            }

        });
        return v;
    }

}
