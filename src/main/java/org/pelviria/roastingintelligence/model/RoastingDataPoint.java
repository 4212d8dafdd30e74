/*
 * Pairs a timestamp with an array of values. The constructor copies the given array, but getValues
 * returns the stored array itself.
 */
package org.pelviria.roastingintelligence.model;

import java.util.Arrays;

public class RoastingDataPoint {
	
	private final long _time;
	private Double[] _values;
	
	public RoastingDataPoint(long time, Double[] values) {
		_time = time;
		if(values!=null)
			_values = Arrays.copyOf(values, values.length);
		else
			_values = null;
	}
	
	public long getTimeStamp() {
		return _time;
	}
	
	public Double[] getValues() {
		return _values;
	}

}
