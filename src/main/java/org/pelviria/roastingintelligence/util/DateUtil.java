/*
 * Formats and parses dates with a pattern that includes milliseconds and the time-zone offset, and
 * truncates timestamps to a power of ten of milliseconds.
 */
package org.pelviria.roastingintelligence.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtil {

	private static final String DATE_TIMEZONE_PATTERN = "yyyyMMdd_HHmmss_SSS_Z";

	public static String formatDateTimeZone(final Date date) {
		// A new SimpleDateFormat is made per call, so no formatter instance is shared between
		// threads.
		return new SimpleDateFormat(DATE_TIMEZONE_PATTERN).format(date);
	}

	public static Date parseDateTimeZone(final String text) throws ParseException {
		return new SimpleDateFormat(DATE_TIMEZONE_PATTERN).parse(text);
	}

	public static Date truncate(final Date date, final long precision) {
		// Precision 3 gives a factor of 1000, so 12345 ms becomes 12000 ms; precision 0 leaves the
		// value unchanged.
		final long factor = (long)Math.pow(10, precision);
		final long millis = (long)(date.getTime() / factor * factor);
		return new Date(millis);
	}

	public static Date newDateTruncated(final long precision) {
		return truncate(new Date(NanoTime.currentTimeMillis()), precision);
	}

	private DateUtil() {
		// empty
	}

}
