/*
 * Posts a status-bar notification for the friend whose id arrives in the "id" extra. It loads that
 * Friend from "db", builds ContactInformation from it and, if the result is non-null, shows the
 * friend's name and next reminder time. Tapping the notification opens MainActivity with the id.
 * The id's hashCode is used both in the intent action and as the notification id, so each friend
 * gets a separate PendingIntent and a repeat replaces that friend's earlier notification.
 */
package de.dorrodex.android.phonetracks;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.codeslap.persistence.Persistence;
import com.codeslap.persistence.SqlAdapter;

import de.dorrodex.android.phonetracks.bean.Friend;
import de.dorrodex.android.phonetracks.v2.activities.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IndividualNotificationService extends IntentService {

    public IndividualNotificationService() {
        // IntentService runs onHandleIntent on a worker thread with this name, one intent at a
        // time.
        super("IndividualNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String id = intent.getStringExtra("id");
        Friend friend = new Friend();
        friend.setId(id);

        SqlAdapter adapter = Persistence.getAdapter(this, "db");
        Friend stored = adapter.findFirst(friend);
        ContactInformation contact = ContactInformation.createFromFriend(this, stored);
        if (contact != null) {
            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            // PendingIntents that differ only in extras are treated as the same one, so the
            // per-friend action keeps each friend's "notification-id" extra distinct.
            notificationIntent.setAction(getPackageName() + ".notification."
                    + stored.getId().hashCode());
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.putExtra("notification-id", stored.getId());
            PendingIntent contentIntent = PendingIntent
                    .getActivity(this, 0, notificationIntent, 0);

            Notification notification = new Notification(R.drawable.ic_stat_example,
                    getString(R.string.notification_popup_title, contact.mName),
                    System.currentTimeMillis());

            //Get set ringtone
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
            // Uses the sound chosen in preferences, or the system default notification sound if
            // none is set.
            String ringtonePath = p.getString("notification_sound",
                    Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            notification.sound = Uri.parse(ringtonePath);

            // "KK" gives hours 0 to 11 with an AM/PM marker, so 12:30 in the afternoon prints as
            // "00:30 PM".
            SimpleDateFormat sdf = new SimpleDateFormat("KK:mm a");

            notification.setLatestEventInfo(this,
                    getString(R.string.notification_content_title, contact.mName), getString(
                    R.string.notification_text, sdf.format(new Date(stored.getNextReminder()))),
                    contentIntent);
            // The OR keeps the custom sound and adds the default vibration and lights.
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Same hashCode as in the action, so a new notification for this friend replaces the
            // old one.
            notificationManager.notify(stored.getId().hashCode(), notification);
        }
    }
}
