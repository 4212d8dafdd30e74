/*
 * Formats milliseconds as minutes and seconds, and parses either "m:ss" or a bare number of
 * seconds back into milliseconds; a minus sign is accepted in parsing only when the instance was
 * created with negativeAllowed.
 */
package com.pelviria.util.text;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Formats and parses durations given in milliseconds as "mm:ss". */
public final class DurationFormat extends NumberFormat {

	private static final long serialVersionUID = 1L;

	private static final Pattern DURATION_PATTERN = Pattern.compile("\\s*(-?)(\\d+)(?::(\\d{1,2}))?\\s*");

	public static DurationFormat getDurationInstance() {
		return new DurationFormat(false);
	}

	public static DurationFormat getDurationInstance(final boolean negativeAllowed) {
		return new DurationFormat(negativeAllowed);
	}

	private final boolean _negativeAllowed;

	private DurationFormat(final boolean negativeAllowed) {
		_negativeAllowed = negativeAllowed;
	}

	@Override
	public StringBuffer format(final double millis, final StringBuffer toAppendTo, final FieldPosition pos) {
		// The cast drops fractional milliseconds before formatting.
		return format((long)millis, toAppendTo, pos);
	}

	@Override
	public StringBuffer format(final long millis, final StringBuffer toAppendTo, final FieldPosition pos) {
		// Truncates to whole seconds, and the minus appears only from one full second below zero,
		// so -999 prints "00:00" while -1500 prints "-00:01"; minutes are not capped, so 3725000
		// prints "62:05".
		final long seconds = Math.abs(millis) / 1000L;
		if (millis <= -1000L) {
			toAppendTo.append('-');
		}
		return toAppendTo.append(String.format("%02d:%02d", seconds / 60, seconds % 60));
	}

	@Override
	public Long parse(final String source, final ParsePosition parsePosition) {
		final Matcher matcher = DURATION_PATTERN.matcher(source.substring(parsePosition.getIndex()));
		// A leading minus without negativeAllowed fails like a non-match: the error index is set
		// and null returned.
		if (!matcher.lookingAt() || (!_negativeAllowed && !matcher.group(1).isEmpty())) {
			parsePosition.setErrorIndex(parsePosition.getIndex());
			return null;
		}
		// Without a colon the number is seconds ("90" gives 90000); with one it is minutes ("2:30"
		// gives 150000); the seconds part is not checked against 59, so "1:75" gives 135000.
		long seconds = Long.parseLong(matcher.group(2));
		if (matcher.group(3) != null) {
			seconds = seconds * 60 + Long.parseLong(matcher.group(3));
		}
		// The match includes the surrounding whitespace, so the index moves past it too.
		parsePosition.setIndex(parsePosition.getIndex() + matcher.end());
		return (matcher.group(1).isEmpty() ? 1 : -1) * seconds * 1000L;
	}
}
