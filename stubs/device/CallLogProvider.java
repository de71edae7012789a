// Stand-in for the device's call log provider (authority call_log): the calls of one number from
// the seed's "call" lines, with dates relative to the moment the provider loads.
package device;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class CallLogProvider extends SeedProvider {

    private static final int FILTER = 1;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        matcher.addURI("call_log", "calls/filter/*", FILTER);
    }

    // Seed line: call|<number>|<type 1 incoming, 2 outgoing, 3 missed>|<days ago>|<extra hours ago>|<seconds>
    @Override
    protected void load(long now) {
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, digits TEXT, "
                + "type INTEGER, date INTEGER, new INTEGER, duration INTEGER)");
        for (String[] f : seed("call")) {
            int type = Integer.parseInt(f[2]);
            long hours = f[4].isEmpty() ? 0 : Long.parseLong(f[4]);
            ContentValues call = new ContentValues();
            call.put("number", f[1]);
            call.put("digits", digits(f[1]));
            call.put("type", type);
            call.put("date", now - Long.parseLong(f[3]) * DAY - hours * HOUR);
            call.put("new", type == 3 ? 1 : 0);
            call.put("duration", Integer.parseInt(f[5]));
            db.insertOrThrow("calls", null, call);
        }
    }

    /** The number without spaces, dashes, brackets, dots or a leading +, for comparing numbers. */
    static String digits(String number) {
        return number.replaceAll("[\\s\\-().]", "").replaceFirst("^\\+", "");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the filter path is served; a plain calls query throws here, though a device answers
        // it.
        if (matcher.match(uri) != FILTER) throw new IllegalArgumentException("Unknown call log URI " + uri);
        return db.query("calls", projection, where("digits = ?", selection),
                args(selectionArgs, digits(uri.getLastPathSegment())), null, null, sortOrder == null ? "date DESC" : sortOrder);
    }
}
