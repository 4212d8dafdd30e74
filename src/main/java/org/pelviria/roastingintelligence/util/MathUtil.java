/*
 * Static rounding helpers for longs and doubles, plus BigDecimal helpers that strip fraction zeros
 * and split an amount by fractional shares.
 */
package org.pelviria.roastingintelligence.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class MathUtil {

	private MathUtil() {
		// empty
	}

	public static long roundLong(final long value, final long tens) {
		if (tens <= 0 || tens % 10 != 0) {
			throw new IllegalArgumentException("tens need to be a multiple of and >= 10");
		}
		// Half of tens is added before the integer division, so with tens 100, 1249 gives 1200 and
		// 1250 gives 1300.
		return (value + tens/2) / tens * tens;
	}

	public static long floorLong(final long value, final long tens) {
		if (tens <= 0 || tens % 10 != 0) {
			throw new IllegalArgumentException("tens need to be a multiple of and >= 10");
		}
		return value / tens * tens;
	}

	public static double roundHalfToEven(final double value, final int precision) {
		if (precision < 0) {
			throw new IllegalArgumentException("precision has to be equal to or greater than 0");
		}
		final double factor = Math.pow(10, precision);
		// Math.rint picks the even neighbour on ties: 2.5 gives 2.0, and 0.25 at precision 1 gives
		// 0.2.
		return Math.rint(value * factor) / factor;
	}

	public static double roundHalfToEven(final double value) {
		return roundHalfToEven(value, 0);
	}

	public static BigDecimal d(final String val) {
		return new BigDecimal(val);
	}

	public static BigDecimal stripTrailingFractionZeros(final BigDecimal bd) {
		BigDecimal result = bd.stripTrailingZeros();
		// stripTrailingZeros turns 100 into 1E+2 with scale -2, and resetting to scale 0 restores
		// 100, while 1.500 simply becomes 1.5.
		if (result.scale() < 0) {
			result = result.setScale(0);
		}
		return result;
	}

	public static BigDecimal[] distribute(final BigDecimal amount, final BigDecimal[] percentages) {
		BigDecimal remainingAmount = amount;
		final BigDecimal[] distributedAmounts = new BigDecimal[percentages.length];
		for (int i = 0; i < percentages.length; i++) {
			final BigDecimal percentage = percentages[i];
			BigDecimal partialAmount = remainingAmount;
			// Each entry but the last gets percentage times the original amount, rounded to three
			// decimals, unless that share reaches the remainder, in which case it takes the whole
			// remainder. The last entry takes whatever remains, so the parts sum to the amount.
			// For 10 and [0.333, 0.333, 0.334], this gives 3.33, 3.33 and 3.34.
			if (BigDecimal.ZERO.compareTo(remainingAmount) < 0) {
				if (i < percentages.length - 1) {
					final BigDecimal share = percentage.multiply(amount);
					if (share.compareTo(remainingAmount) < 0) {
						partialAmount = share.setScale(3, BigDecimal.ROUND_HALF_EVEN);
					}
				}
			}
			remainingAmount = remainingAmount.subtract(partialAmount);
			distributedAmounts[i] =  stripTrailingFractionZeros(partialAmount);
		}
		return distributedAmounts;
	}

	public static List<BigDecimal> distribute(final BigDecimal amount, final Collection<BigDecimal> percentages) {
		final BigDecimal[] percentageArray = percentages.toArray(new BigDecimal[percentages.size()]);
		final BigDecimal[] amountArray = distribute(amount, percentageArray);
		// Arrays.asList returns a fixed-size list backed by the result array.
		return Arrays.asList(amountArray);
	}

}
