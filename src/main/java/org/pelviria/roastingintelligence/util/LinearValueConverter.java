package org.pelviria.roastingintelligence.util;

/**
 * Maps [inMin, inMax] linearly onto [outMin, outMax] without clamping, e.g. 0..200 onto 0..100
 * maps 50 to 25. Equal bounds in either range divide by zero.
 */
public class LinearValueConverter {

	private final double _inMin;
	private final double _inMax;
	private final double _outMin;
	private final double _outMax;

	public LinearValueConverter(final double inMin, final double inMax, final double outMin, final double outMax) {
		_inMin = inMin;
		_inMax = inMax;
		_outMin = outMin;
		_outMax = outMax;
	}

	/**
	 * Maps a value from the input range linearly onto the output range.
	 */
	public double convertValueToPercent(final double value) {
		return (value - _inMin) * (_outMax - _outMin) / (_inMax - _inMin) + _outMin;
	}

	/**
	 * Reverse calculation of {@link #convertValueToPercent(double)}.
	 */
	public double convertPercentToValue(final double percent) {
		return (percent - _outMin) * (_inMax - _inMin) / (_outMax - _outMin) + _inMin;
	}

}
