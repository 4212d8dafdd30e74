package com.pelviria.util;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Rate of rise (change per second) of a curve: a quadratic polynomial is fitted by least squares to the values of the
 * last {@code interval} seconds before each point and its slope taken {@code offset} seconds from that point. At least
 * {@code windowLength} values must lie in the interval.
 */
public class RorPolyFitCalculator {

	private final int _windowLength;

	public RorPolyFitCalculator(final int windowLength) {
		_windowLength = windowLength;
	}

	public int getWindowLength() {
		return _windowLength;
	}

	public SortedMap<Long, Double> calcRor(final SortedMap<Long, Double> values, final int interval, final int offset) {
		final SortedMap<Long, Double> rors = new TreeMap<>();
		for (final Long time : values.keySet()) {
			final Double ror = calcRorAtTime(values, time, interval, offset);
			if (ror != null) {
				rors.put(time, ror);
			}
		}
		return rors;
	}

	public Double calcRorAtTime(final SortedMap<Long, Double> values, final long time, final int interval, final int offset) {
		if (values.get(time) == null) {
			return null;
		}
		final SortedMap<Long, Double> window = values.subMap(time - interval * 1000L, time + 1);
		if (window.size() < Math.max(_windowLength, 3)) {
			return null;
		}
		// normal equations of y = a + b*x + c*x^2, x in seconds relative to time
		final double[] s = new double[5];
		final double[] t = new double[3];
		for (final Map.Entry<Long, Double> entry : window.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			final double x = (entry.getKey() - time) / 1000.0;
			double power = 1;
			for (int i = 0; i < 5; i++) {
				s[i] += power;
				if (i < 3) {
					t[i] += power * entry.getValue();
				}
				power *= x;
			}
		}
		final double[][] m = { { s[0], s[1], s[2], t[0] }, { s[1], s[2], s[3], t[1] }, { s[2], s[3], s[4], t[2] } };
		for (int col = 0; col < 3; col++) {
			int pivot = col;
			for (int row = col + 1; row < 3; row++) {
				if (Math.abs(m[row][col]) > Math.abs(m[pivot][col])) {
					pivot = row;
				}
			}
			final double[] swap = m[col];
			m[col] = m[pivot];
			m[pivot] = swap;
			if (Math.abs(m[col][col]) < 1e-12) {
				return null;
			}
			for (int row = 0; row < 3; row++) {
				if (row != col) {
					final double f = m[row][col] / m[col][col];
					for (int k = col; k < 4; k++) {
						m[row][k] -= f * m[col][k];
					}
				}
			}
		}
		final double b = m[1][3] / m[1][1];
		final double c = m[2][3] / m[2][2];
		return b + 2 * c * offset;
	}
}
