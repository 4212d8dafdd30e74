/*
 * Checks RorPolyFitCalculator's slopes on a quadratic sampled once a second, where the exact slope
 * is known at every point.
 */
package com.pelviria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class RorPolyFitCalculatorTest {

	// y = 100 + 0.5 t + 0.01 t^2, one value per second: slope 0.5 + 0.02 t per second
	private static SortedMap<Long, Double> quadratic() {
		final SortedMap<Long, Double> values = new TreeMap<>();
		for (int t = 0; t <= 120; t++) {
			// Keys are in milliseconds, so t = 60 is stored under key 60 000.
			values.put(t * 1000L, 100 + 0.5 * t + 0.01 * t * t);
		}
		return values;
	}

	@Test
	void slopeOfQuadraticCurve() {
		final RorPolyFitCalculator calculator = new RorPolyFitCalculator(10);
		// At 60 s the exact slope is 0.5 + 0.02·60 = 1.7. With -1 as the last argument the result,
		// 1.68, equals the exact slope at 59 s.
		assertEquals(1.7, calculator.calcRorAtTime(quadratic(), 60_000L, 18, 0), 1e-9);
		assertEquals(1.68, calculator.calcRorAtTime(quadratic(), 60_000L, 18, -1), 1e-9);
		// calcRor returns slopes keyed by time, and at 120 s the slope is 0.5 + 0.02·120 = 2.9.
		assertEquals(2.9, calculator.calcRor(quadratic(), 30, 0).get(120_000L), 1e-9);
	}

	@Test
	void noRateBeforeTheWindowIsFilled() {
		// At 5 s only six samples, 0 to 5 s, are available up to that time, and the result is
		// null.
		assertNull(new RorPolyFitCalculator(10).calcRorAtTime(quadratic(), 5_000L, 18, 0));
	}
}
