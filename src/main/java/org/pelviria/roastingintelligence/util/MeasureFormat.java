/*
 * Text format for Measure objects. Durations go through a lazily created DurationFormat, and other
 * units print as a number with at most two fraction digits followed by the text Messages.m_
 * returns for the unit, optionally shortened. Parsing is not supported.
 */
package org.pelviria.roastingintelligence.util;

import com.pelviria.util.model.Unit;
import com.pelviria.util.text.DurationFormat;

import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;

import org.pelviria.roastingintelligence.model.Measure;

public final class MeasureFormat extends Format {

	private static final long serialVersionUID = -5404184860949765542L;

	public static MeasureFormat getInstance() {
		return new MeasureFormat();
	}

	public static MeasureFormat getInstance(final int maxUnitLength) {
		return new MeasureFormat(maxUnitLength);
	}

	protected final NumberFormat _numberFormat;

	protected DurationFormat _durationFormat;

	/**
	 * A value of 0 or less, such as the -1 set by the no-argument constructor, disables
	 * shortening.
	 */
	private final int _maxUnitLength;

	private MeasureFormat() {
		this(-1);
	}

	private MeasureFormat(final int maxUnitLength) {
		_maxUnitLength = maxUnitLength;
		_numberFormat = NumberFormat.getInstance();
		_numberFormat.setMaximumFractionDigits(2);
	}

	public NumberFormat getNumberFormat() {
		return _numberFormat;
	}

	@Override
	public StringBuffer format(final Object obj, final StringBuffer toAppendTo, final FieldPosition pos) {
		// Any object that is not a Measure fails here with ClassCastException.
		final Measure measure = (Measure)obj;
		if (measure.getUnit().equals(Unit.DURATION)) {
			if (_durationFormat == null) {
				_durationFormat = DurationFormat.getDurationInstance(true);
			}
			// The amount is multiplied by 1000 before it reaches the duration formatter.
			return toAppendTo.append(_durationFormat.format(measure.getAmount() * 1000.0));
		} else {
			String unitText = Messages.m_(measure.getUnit());
			// With a limit of 3, a unit text of seven characters keeps its first three characters
			// plus a dot.
			if (_maxUnitLength > 0 && unitText.length() > _maxUnitLength) {
				unitText = unitText.substring(0, _maxUnitLength) + ".";
			}
			// In an English locale, 12.3456 renders as 12.35, followed by a space and the unit
			// text.
			final String text = String.format("%s %s", _numberFormat.format(measure.getAmount()), unitText);
			return toAppendTo.append(text);
		}
	}

	@Override
	public Object parseObject(final String source, final ParsePosition pos) {
		throw new UnsupportedOperationException();
	}
}
