/*
 * Measurement units grouped by dimension, each with a linear map from the dimension's base unit:
 * value = base × factor + offset. Converting divides out the source's map and applies the
 * target's, so 100 °C to FAHRENHEIT gives (100 − 0) / 1 × 1.8 + 32 = 212. HEKTOPASCAL and MILLIBAR
 * share a factor and so convert one to one.
 */
package com.pelviria.util.model;

import java.math.BigDecimal;
import java.math.MathContext;

public enum Unit {
	CELSIUS("temperature", "1", "0"), FAHRENHEIT("temperature", "1.8", "32"),
	PERCENT("ratio", "1", "0"),
	KG("weight", "1", "0"), LB("weight", "2.20462262185", "0"),
	RPM("rpm", "1", "0"), HZ("frequency", "1", "0"),
	PASCAL("pressure", "1", "0"), HEKTOPASCAL("pressure", "0.01", "0"), KILOPASCAL("pressure", "0.001", "0"), MILLIBAR("pressure", "0.01", "0"),
	MM("length", "1", "0"), IN("length", "0.03937007874015748", "0"),
	SECOND("time", "1", "0"), MILLISECOND("time", "1000", "0"), DURATION("time", "1", "0"),
	AGTRON_COMMERCIAL("agtronCommercial", "1", "0"), AGTRON_GOURMET("agtronGourmet", "1", "0"), COLORTRACK("colortrack", "1", "0");

	private final String _dimension;
	private final BigDecimal _factor;
	private final BigDecimal _offset;

	Unit(final String dimension, final String factor, final String offset) {
		_dimension = dimension;
		_factor = new BigDecimal(factor);
		_offset = new BigDecimal(offset);
	}

	public boolean isCompatible(final Unit unit) {
		return _dimension.equals(unit._dimension);
	}

	/** Converts a value given in the source unit into this unit. */
	public BigDecimal from(final BigDecimal value, final Unit source) {
		return from(value, source, null, false);
	}

	/** Converts a difference of values (e.g. a temperature change) given in the source unit into this unit. */
	public BigDecimal fromRelative(final BigDecimal value, final Unit source) {
		return from(value, source, null, true);
	}

	/**
	 * The same unit returns the value unchanged, a different dimension throws
	 * IllegalArgumentException, and a null context means DECIMAL64. Example: 2 KG to LB is 2 / 1 ×
	 * 2.20462262185 = 4.4092452437.
	 */
	public BigDecimal from(final BigDecimal value, final Unit source, final MathContext mathContext, final boolean relative) {
		if (source == this) {
			return value;
		}
		if (!isCompatible(source)) {
			throw new IllegalArgumentException("Cannot convert " + source + " to " + this);
		}
		final MathContext mc = mathContext != null ? mathContext : MathContext.DECIMAL64;
		// Differences ignore the offsets and scale by the factor ratio only: a change of 10 °C is
		// 18 °F, not 50.
		if (relative) {
			return value.multiply(_factor, mc).divide(source._factor, mc);
		}
		return value.subtract(source._offset, mc).divide(source._factor, mc).multiply(_factor, mc).add(_offset, mc);
	}
}
