/*
 * A ResourceBundle with no keys, so every lookup falls through to its parent or ends in
 * MissingResourceException.
 */
package org.pelviria.roastingintelligence.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

public class EmptyResourceBundle extends ResourceBundle {

	@Override
	protected Object handleGetObject(final String key) {
		return null;
	}

	@Override
	public Enumeration<String> getKeys() {
		return Collections.emptyEnumeration();
	}
}
