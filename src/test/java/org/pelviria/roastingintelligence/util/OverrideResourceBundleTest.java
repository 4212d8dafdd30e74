/*
 * Checks that an OverrideResourceBundle wrapped around the program's messages answers an
 * overridden key with its override and any other key with the wrapped bundle's own value, for both
 * containsKey and getString.
 */
package org.pelviria.roastingintelligence.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class OverrideResourceBundleTest {

	/** The bundle of a source parameter's choice field, as the channel configuration builds it. */
	@Test
	void overridesAndParentKeysAreFoundOverTheProgramsMessages() {
		ResourceBundle bundle = new OverrideResourceBundle(Messages.getBundle()).override("rtu", "Modbus RTU");

		assertTrue(bundle.containsKey("rtu"));
		assertEquals("Modbus RTU", bundle.getString("rtu"));
		assertTrue(bundle.containsKey("Roasted by"));
		assertEquals(Messages.getBundle().getString("Roasted by"), bundle.getString("Roasted by"));
	}
}
