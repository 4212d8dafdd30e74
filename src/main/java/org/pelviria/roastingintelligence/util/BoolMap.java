/*
 * HashMap of booleans with folds over its values. getOr and getAnd combine every value and throw
 * IllegalStateException on an empty map, which has no value to return, while the counters return 0
 * when empty. For {a=true, b=false}, getOr is true, getAnd is false and each count is 1.
 */
package org.pelviria.roastingintelligence.util;

import java.util.HashMap;

public class BoolMap<T> extends HashMap<T, Boolean> {

	private static final long serialVersionUID = 4335302546806494400L;

	public boolean getOr() {
		if (isEmpty()) {
			throw new IllegalStateException("Map is empty!");
		}
		Boolean result = null;
		for (final Boolean b: values()) {
			result = result == null
				? b.booleanValue()
				: result.booleanValue() || b.booleanValue();
		}
		return result;
	}

	public boolean getAnd() {
		if (isEmpty()) {
			throw new IllegalStateException("Map is empty!");
		}
		Boolean result = null;
		for (final Boolean b: values()) {
			result = result == null
					? b.booleanValue()
					: result.booleanValue() && b.booleanValue();
		}
		return result;
	}

	public int getTrueCount() {
		int count = 0;
		for (final Boolean b: values()) {
			if (Boolean.TRUE.equals(b)) {
				count += 1;
			}
		}
		return count;
	}

	public int getFalseCount() {
		int count = 0;
		for (final Boolean b: values()) {
			if (Boolean.FALSE.equals(b)) {
				count += 1;
			}
		}
		return count;
	}

}
