/*
 * Renders each record as a header line of timestamp, level, simple source name, optional method
 * and message. When a throwable is attached, that line is followed by the throwable's stack trace
 * and each cause's, in the printStackTrace layout. Frames shared with the enclosing trace collapse
 * into a "... n more" line, and runs of filtered frames collapse into omitted-count lines. One
 * Date and one DateFormat are reused across calls.
 */
package org.pelviria.roastingintelligence.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A compact formatter for java.util.logging records. For INFO and WARNING
 * records, stack traces are filtered down to org.pelviria and com.pelviria
 * frames; for WARNING, cause stack traces are omitted.
 */
public class LogFormatter extends Formatter {

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private final DateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	private final Date _date = new Date();

	@Override
	public String format(final LogRecord record) {
		// The shared Date is reset for each record instead of a new one being allocated.
		_date.setTime(record.getMillis());
		final StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append(_dateFormat.format(_date));
		stringBuilder.append(" ");
		stringBuilder.append(record.getLevel().getName());
		stringBuilder.append(" ");
		String sourceName = null;
		if (record.getSourceClassName() != null) {
			sourceName = record.getSourceClassName();
		} else {
			sourceName = record.getLoggerName();
		}

		// Keeps the part after the last dot, e.g. a.b.Foo becomes Foo; with no dot, lastIndexOf
		// gives -1 and the whole name is kept.
		sourceName = sourceName.substring(sourceName.lastIndexOf(".") + 1);
		stringBuilder.append(sourceName);
		if (record.getSourceMethodName() != null) {
			stringBuilder.append(" ");
			stringBuilder.append(record.getSourceMethodName());
		}
		final String message = formatMessage(record);
		// An empty message drops the " - " separator entirely.
		if (message.length() > 0) {
			stringBuilder.append(" - ");
			stringBuilder.append(message);
		}
		stringBuilder.append(LINE_SEPARATOR);
		Throwable t = record.getThrown();
		if (t != null) {
			// WARNING both filters frames and shortens causes, INFO only filters, and every other
			// level prints full traces.
			final boolean omitCauseStackTrace = Level.WARNING.equals(record.getLevel());
			final boolean filterStackTrace = Level.INFO.equals(record.getLevel()) || Level.WARNING.equals(record.getLevel());

			StackTraceElement[] previousTrace = null;
			do {
				final StackTraceElement[] trace = t.getStackTrace();
				int tracePos = trace.length - 1;
				int framesInCommon = 0;
				if (previousTrace != null) {
					stringBuilder.append("Caused by: ");
					// Calculate the distance from the end of the trace to an equivalent element in the previous trace.
					int previousPos = previousTrace.length - 1;
					// Compares frames from the end of both traces. With 10 frames here, 12 in the
					// previous trace and the last 4 equal, tracePos stops at 5, framesInCommon is
					// 4, and only frames 0 to 5 are printed.
					while (tracePos >= 0 && previousPos >= 0 && trace[tracePos].equals(previousTrace[previousPos])) {
						tracePos--;
						previousPos--;
					}
					framesInCommon = trace.length - 1 - tracePos;
				}
				stringBuilder.append(t);
				stringBuilder.append(LINE_SEPARATOR);
				// The outermost throwable always prints its frames; at WARNING, each cause shows
				// only its frame count.
				if (previousTrace != null && omitCauseStackTrace) {
					stringBuilder.append("\t... ");
					stringBuilder.append(trace.length);
					stringBuilder.append(" ommited ... (log level is ").append(record.getLevel()).append(")");
					stringBuilder.append(LINE_SEPARATOR);
				} else {
					int framesOmmitted = 0;
					for (int i = 0; i <= tracePos; i++) {
						// Filtered frames are counted and flushed as one omitted line just before
						// the next kept frame.
						if (filterStackTrace &&
								!trace[i].getClassName().startsWith("org.pelviria") &&
								!trace[i].getClassName().startsWith("com.pelviria")) {
							framesOmmitted++;
						} else {
							if (framesOmmitted > 0) {
								stringBuilder.append("\t... ");
								stringBuilder.append(framesOmmitted);
								stringBuilder.append(" ommited ...");
								stringBuilder.append(LINE_SEPARATOR);
								framesOmmitted = 0;
							}
							stringBuilder.append("\tat ");
							stringBuilder.append(trace[i]);
							stringBuilder.append(LINE_SEPARATOR);
						}
					}
					// Omitted frames left at the end merge with the common tail, e.g. 2 plus 4
					// prints "... 6 more".
					if (framesOmmitted + framesInCommon != 0) {
						stringBuilder.append("\t... ");
						stringBuilder.append(framesOmmitted + framesInCommon);
						stringBuilder.append(" more");
						stringBuilder.append(LINE_SEPARATOR);
					}
				}
				// Kept so the next cause's tail can be compared against it.
				previousTrace = trace;
				t = t.getCause();
			} while (t != null);
			stringBuilder.append(LINE_SEPARATOR);
		}
		return stringBuilder.toString();
	}

}
