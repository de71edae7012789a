package de.dorrodex.android.phonetracks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.codeslap.persistence.Persistence;

import de.dorrodex.android.phonetracks.bean.Friend;
import de.dorrodex.android.phonetracks.bean.UserPrefs;

import java.util.Date;

import org.joda.time.DateTime;

/**
 * Computes reminder times and schedules the reminder and call alarms.
 */
public class AlarmHelper {

    /**
     * The day of the last qualifying call plus the friend's reminder day, at the friend's best
     * time of day; null when the contact was never called.
     */
    public static DateTime getNextNotificationTime(Friend friend, ContactInformation info) {
        // Integer.MAX_VALUE is what a contact never called and never reset gets (see SlipsTest).
        // Both it and null give no reminder time.
        if (info.lastCall == null || info.lastCall == Integer.MAX_VALUE) {
            return null;
        }
        // lastCall counts whole days back. For example, called 3 days ago with reminder day 5:
        // midnight today minus 3 plus 5 is midnight two days ahead, as job15 of V1JobsTest
        // expects.
        DateTime time = DateTime.now().withTimeAtStartOfDay().minusDays(info.lastCall)
                .plusDays((int) friend.getNotificationDay());
        // A best time that fails to parse is logged, and the reminder stays at midnight of its
        // day.
        try {
            Date bestTime = ContactSettings.TIME_FORMAT.parse(friend.getBestTimeFrame());
            // Seconds and millis are zeroed so the alarm falls on the exact minute.
            time = time.withTime(bestTime.getHours(), bestTime.getMinutes(), 0, 0);
        } catch (Exception e) {
            Log.e(AlarmHelper.class.getSimpleName(), "Error parsing best time " + friend.getBestTimeFrame(), e);
        }
        return time;
    }

    /**
     * One alarm per friend at its next reminder, starting IndividualNotificationService; the
     * friend's alarm is removed while notifications are off or no reminder is set.
     */
    public static void setupAlarmFor(Context context, Friend friend) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, IndividualNotificationService.class).putExtra("id", friend.getId());
        // The friend id's hash is the request code, so each friend keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT brings its extra up to date.
        PendingIntent pendingIntent = PendingIntent.getService(context, friend.getId().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelled first, so a new time replaces the old alarm and a friend that no longer
        // qualifies is left with none.
        alarmManager.cancel(pendingIntent);
        long nextReminder = friend.getNextReminder();
        boolean notifications = Persistence.quickPref(context, UserPrefs.class).isNotifications();
        // 0 means no reminder is set, and Integer.MAX_VALUE is treated the same way.
        if (notifications && nextReminder > 0 && nextReminder != Integer.MAX_VALUE) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextReminder, pendingIntent);
        }
    }

    /**
     * Sets up the alarm of every stored friend; called when the notifications setting is switched
     * (the new value is already stored then).
     */
    public static void setupAllAlarms(Context context) {
        // Every friend's alarm is cancelled and set again. Switching off leaves none, and
        // switching on restores the stored reminder times.
        for (Friend friend : Persistence.getAdapter(context, "db").findAll(Friend.class)) {
            setupAlarmFor(context, friend);
        }
    }

    /**
     * An alarm that opens HomeActivity with the call reminder for the contact. It is the same
     * PendingIntent (request code 0) that DialogHelper.showSnoozeDialog cancels, with its extra
     * brought up to date.
     */
    public static void addCallAlarm(Context context, String lookupKey, long millis) {
        Intent intent = new Intent(context, HomeActivity.class).putExtra(HomeActivity.EXTRA_CALL_REMINDER, lookupKey)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every contact uses request code 0 and the same component, so a new call alarm replaces
        // the previous one whatever the contact.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
    }
}
