// Stand-in for the device's calendar provider (authority com.android.calendar): an events table,
// empty at start, that takes inserts and deletes and can be queried.
package device;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class CalendarProvider extends SeedProvider {

    private static final int EVENTS = 1, EVENT_ID = 2;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        matcher.addURI("com.android.calendar", "events", EVENTS);
        matcher.addURI("com.android.calendar", "events/#", EVENT_ID);
    }

    // The seed has no calendar lines: the device starts with no events.
    @Override
    protected void load(long now) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, "
                + "dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, hasAlarm INTEGER)");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (matcher.match(uri)) {
            case EVENTS:
                return db.query("events", projection, selection, selectionArgs, null, null, sortOrder == null ? "_id" : sortOrder);
            case EVENT_ID:
                return db.query("events", projection, where("_id = ?", selection),
                        args(selectionArgs, uri.getLastPathSegment()), null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown calendar URI " + uri);
        }
    }

    /** Returns events/<new id>, or null when the row is refused (e.g. an unknown column). */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != EVENTS) throw new IllegalArgumentException("Unknown calendar URI " + uri);
        // No columns are required here; the device provider throws when calendar_id, dtstart or
        // eventTimezone is missing.
        long id = db.insert("events", null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (matcher.match(uri)) {
            case EVENTS:
                return db.delete("events", selection, selectionArgs);
            case EVENT_ID:
                return db.delete("events", where("_id = ?", selection), args(selectionArgs, uri.getLastPathSegment()));
            default:
                throw new IllegalArgumentException("Unknown calendar URI " + uri);
        }
    }
}
