/*
 * Writes and removes calendar events on platforms before API 14. It addresses the calendar
 * provider's events table with a hard-coded content URI and literal column names. Both methods log
 * their inputs and results and show a toast on failure, so callers see only the returned id or
 * nothing.
 */
package de.dorrodex.android.phonetracks.v2.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import de.dorrodex.android.phonetracks.R;

public class CalendarHelperPre14 extends CalendarHelper {
    @Override
    public long insertEvent(final Context c, final String title, final long startTimestamp, final long stopTimestamp) {
        long resultId = -1;
        // Events always go into the calendar with id 1
        final int calendarId = 1;
        try {
            final ContentResolver cr = c.getContentResolver();
            final ContentValues cv = new ContentValues();
            // Columns are named with literal strings because the CalendarContract constants do not
            // exist on these platforms. Unlike the API 14+ helper, no time zone column is set.
            cv.put("calendar_id", calendarId);
            cv.put("title", title);
            cv.put("dtstart", startTimestamp);
            cv.put("dtend", stopTimestamp);
            // A value of 0 stores the event without the alarm flag.
            cv.put("hasAlarm", 0);
            final String dateBaseUri = "content://com.android.calendar/events";
            Log.d(CalendarHelperPre14.class.getSimpleName(), "Calendar content uri: " + dateBaseUri);
            Log.d(CalendarHelperPre14.class.getSimpleName(), "Calendar values: " + cv);
            final Uri uri = cr.insert(Uri.parse(dateBaseUri), cv);
            Log.d(CalendarHelperPre14.class.getSimpleName(), "New event uri: " + uri);
            if(uri != null) resultId = Long.parseLong(uri.getLastPathSegment());
            else Toast.makeText(c, R.string.error_calendar_insert, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error inserting event", e);
            // Insert failures both log and show a toast here, whereas the API 14+ helper only
            // logs.
            Toast.makeText(c, R.string.error_calendar_insert, Toast.LENGTH_SHORT).show();
        }
        return resultId;
    }
    public void deleteEvent(final Context c, final long id) {
        try {
            final String dateBaseUri = "content://com.android.calendar/events";
            Log.d(CalendarHelperPre14.class.getSimpleName(), "Calendar content uri: " + dateBaseUri);
            final ContentResolver cr = c.getContentResolver();
            // Appending the id gives .../events/<id>, so the delete targets that one row.
            final Uri deleteUri = ContentUris.withAppendedId(Uri.parse(dateBaseUri), id);
            Log.d(CalendarHelperPre14.class.getSimpleName(), "Calendar delete uri: " + deleteUri);
            int rows = cr.delete(deleteUri, null, null);
            Log.d(getClass().getSimpleName(), "Deleted " + rows + " events");
        } catch (Exception e) {
            // The exception is logged and shown as a toast, so a failed delete never reaches the
            // caller.
            Log.e(CalendarHelperPre14.class.getSimpleName(), "Error deleting event", e);
            Toast.makeText(c, R.string.error_calendar_delete, Toast.LENGTH_SHORT).show();
        }
    }
}
