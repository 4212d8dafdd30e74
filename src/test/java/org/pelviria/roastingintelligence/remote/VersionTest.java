/*
 * Checks how Version orders its values and which strings it refuses. Numbers compare part by part
 * as integers, and a missing trailing part counts as zero. A classifier puts a version before the
 * plain release, and numbers inside classifiers compare as numbers too. A version with no minor
 * part is refused.
 */
package org.pelviria.roastingintelligence.remote;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class VersionTest {

	@Test
	public void ordersNumbersThenClassifiers() {
		// 10 is more than 9, so 1.10 is after 1.9.9; a text comparison would give the opposite.
		assertTrue(new Version("1.10").compareTo(new Version("1.9.9")) > 0);
		assertTrue(new Version("2.0").compareTo(new Version("2.0.0")) == 0);
		assertTrue(new Version("2.0-beta").compareTo(new Version("2.0")) < 0);
		// 2 is before 10 as numbers, though "10" sorts first as text.
		assertTrue(new Version("2.0-beta-2").compareTo(new Version("2.0-beta-10")) < 0);
		// A classifier with no number comes before the same classifier with one.
		assertTrue(new Version("2.0-beta").compareTo(new Version("2.0-beta-1")) < 0);
	}

	@Test
	public void rejectsVersionsWithoutMinor() {
		// A major number alone is refused, and so is text with no numbers.
		assertThrows(IllegalArgumentException.class, () -> new Version("3"));
		assertThrows(IllegalArgumentException.class, () -> new Version("latest"));
	}
}
