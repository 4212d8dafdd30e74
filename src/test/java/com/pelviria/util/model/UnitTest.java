/*
 * Checks Unit conversions: absolute temperatures with their offset, temperature differences by
 * scale alone, and kilograms against pounds in both directions; converting between unrelated
 * quantities must be refused.
 */
package com.pelviria.util.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class UnitTest {

	@Test
	void convertsTemperatures() {
		// 100 °C times 9/5 plus 32 gives 212 °F; -40 is where both scales meet, so the next line
		// checks that the offset is undone in the other direction.
		assertEquals(212.0, Unit.FAHRENHEIT.from(new BigDecimal("100"), Unit.CELSIUS).doubleValue(), 1e-9);
		assertEquals(-40.0, Unit.CELSIUS.from(new BigDecimal("-40"), Unit.FAHRENHEIT).doubleValue(), 1e-9);
	}

	@Test
	void convertsTemperatureDifferencesWithoutOffset() {
		// fromRelative applies only the 9/5 factor, so a rise of 5 °C is 9 °F; an absolute
		// conversion would add 32 and give 41.
		assertEquals(9.0, Unit.FAHRENHEIT.fromRelative(new BigDecimal("5"), Unit.CELSIUS).doubleValue(), 1e-9);
	}

	@Test
	void convertsWeights() {
		assertEquals(2.20462262185, Unit.LB.from(BigDecimal.ONE, Unit.KG).doubleValue(), 1e-9);
		// Feeding the pound value back must return one kilogram, which shows that both directions
		// use the same factor.
		assertEquals(1.0, Unit.KG.from(new BigDecimal("2.20462262185"), Unit.LB).doubleValue(), 1e-9);
	}

	@Test
	void refusesIncompatibleUnits() {
		assertThrows(IllegalArgumentException.class, () -> Unit.KG.from(BigDecimal.ONE, Unit.CELSIUS));
	}
}
