/*
 * Inserts and deletes calendar events through the CalendarContract provider. insertEvent returns
 * the new event's row id, which a caller can later pass to deleteEvent.
 */
package de.dorrodex.android.phonetracks.v2.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;
import android.widget.Toast;

import de.dorrodex.android.phonetracks.R;

import java.util.TimeZone;

public class CalendarHelperPost14 extends CalendarHelper {
    public long insertEvent(final Context c, final String title, final long startTimestamp, final long stopTimestamp) {
        // Stays -1 when the provider returns no URI or the insert throws.
        long resultId = -1;
        // Events always go into the calendar with id 1
        final int calendarId = 1;
        try {
            final ContentResolver cr = c.getContentResolver();
            final ContentValues cv = new ContentValues();
            cv.put(CalendarContract.Events.DTSTART, startTimestamp);
            cv.put(CalendarContract.Events.DTEND, stopTimestamp);
            cv.put(CalendarContract.Events.TITLE, title);
            // Timestamps are stored as given, and the event is tagged with the device's default
            // time zone id.
            cv.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            cv.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            final Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, cv);
            // The new id is the URI's last path segment, e.g. .../events/42 yields 42. A null URI
            // shows an error toast instead.
            if(uri != null) resultId = Long.parseLong(uri.getLastPathSegment());
            else Toast.makeText(c, R.string.error_calendar_insert, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error inserting event", e);
        }
        return resultId;
    }
    public void deleteEvent(final Context c, final long id) {
        final ContentResolver cr = c.getContentResolver();
        final Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
        // Unlike insertEvent, exceptions from the delete reach the caller. rows is 0 when no event
        // has that id.
        int rows = cr.delete(deleteUri, null, null);
        Log.d(getClass().getSimpleName(), "Deleted " + rows + " events");
    }
}
