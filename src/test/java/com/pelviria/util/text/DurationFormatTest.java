/*
 * Checks that DurationFormat turns milliseconds into minutes and seconds and back, and that the
 * negative sign is accepted only when the instance is created with true.
 */
package com.pelviria.util.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class DurationFormatTest {

	@Test
	void formatsMillisecondsAsMinutesAndSeconds() {
		// 725,900 ms is 12 min 5.9 s, and the text is 12:05, so the leftover 900 ms are dropped,
		// not rounded up; minutes and seconds show two digits each.
		assertEquals("12:05", DurationFormat.getDurationInstance().format(725_900L));
		assertEquals("-00:30", DurationFormat.getDurationInstance(true).format(-30_000L));
	}

	@Test
	void parsesMinutesAndSecondsToMilliseconds() throws ParseException {
		// 2 × 60,000 + 5,000 = 125,000 ms, and one minute digit is enough when parsing.
		assertEquals(125_000L, DurationFormat.getDurationInstance().parseObject("2:05"));
		assertEquals(-30_000L, DurationFormat.getDurationInstance(true).parseObject("-0:30"));
	}

	@Test
	void refusesNegativeDurationsUnlessAllowed() {
		assertThrows(ParseException.class, () -> DurationFormat.getDurationInstance(false).parseObject("-0:30"));
	}
}
