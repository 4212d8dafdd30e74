/*
 * Counter starting at zero; getInc pre-increments, so its first call returns 1.
 */
package com.pelviria.roastingintelligence.ui.util;

public class AutoIncIndex {

	private int index = 0;

	public int getIdx() {
		return index;
	}

	public int getInc() {
		return ++index;
	}

}
