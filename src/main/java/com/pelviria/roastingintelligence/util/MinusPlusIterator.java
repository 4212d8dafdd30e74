/*
 * Steps outward from zero as -1, 1, -2, 2 and so on; with last value 2 it yields -1, 1, -2, 2,
 * with -2 it yields -1, 1, -2, and with 0 nothing.
 */
package com.pelviria.roastingintelligence.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class MinusPlusIterator implements Iterator<Integer> {

	private int lastValue;
	private int value;
	
	public MinusPlusIterator(int lastValue) {
		this.lastValue = lastValue;
	}
	
	@Override
	public boolean hasNext() {
		return lastValue >= 0 ? value < lastValue : value > lastValue;
	}

	@Override
	public Integer next() {
		if (!hasNext()) {
			throw new NoSuchElementException("Last value is " + lastValue);
		}
		if (value < 0) {
			value = Math.abs(value);
		} else {
			value = -(value + 1);
		}
		return value;
	}
}
