/*
 * Feeds texts to a NumberInputValidBinding whose check accepts numbers above 10, then reads back
 * whether the binding counts them valid.
 */
package com.pelviria.roastingintelligence.ui.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.beans.property.SimpleStringProperty;

import org.junit.jupiter.api.Test;

class NumberInputValidBindingTest {

	/**
	 * JUnit makes a new instance for each test, so every test starts with a fresh property and
	 * binding.
	 */
	private final SimpleStringProperty text = new SimpleStringProperty();
	private final NumberInputValidBinding valid = new NumberInputValidBinding(text, n -> n.intValue() > 10);

	@Test
	void blankInputIsInvalid() {
		text.set("  ");
		assertFalse(valid.get());
	}

	@Test
	void unparsableInputIsInvalid() {
		text.set("abc");
		assertFalse(valid.get());
	}

	@Test
	void parsedNumberIsCheckedAndFollowsTheInput() {
		text.set("12");
		assertTrue(valid.get());
		// 12 parses and passes n > 10; setting 5 afterwards flips the binding to false, which
		// shows it recomputes on each change.
		text.set("5");
		assertFalse(valid.get());
	}
}
