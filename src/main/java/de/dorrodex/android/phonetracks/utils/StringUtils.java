/*
 * Formats a Joda DateTime as day, short month name, year and 12-hour time with an AM/PM marker,
 * and returns null for null. The shared formatter is immutable, so one instance serves every call.
 */
package de.dorrodex.android.phonetracks.utils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class StringUtils {

	private static final DateTimeFormatter REMINDER_FORMATTER = DateTimeFormat.forPattern("dd MMM yyyy h:mma");

	public static String formatReminder(DateTime date) {
		if(date == null) return null;
		return REMINDER_FORMATTER.print(date);
	}
}
