/*
 * Picks a calendar-event writer by platform version and declares the insert and delete calls both
 * versions provide.
 */
package de.dorrodex.android.phonetracks.v2.helper;

import android.content.Context;
import android.os.Build;

public abstract class CalendarHelper {

    public static CalendarHelper getInstance() {
        // Below API 14 the CalendarContract constants are unavailable, so the raw-column helper is
        // used; each call builds a new instance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return new CalendarHelperPre14();
        else return new CalendarHelperPost14();
    }

    public abstract long insertEvent(Context context, String title, long startTimestamp, long stopTimestamp);
    public abstract void deleteEvent(Context c, long id);

}
