/*
 * Presents a source curve with every value rounded half-to-even to a fixed precision. The rounding
 * happens on each read rather than being cached. It does not subscribe to the source, and its
 * name, zero point and unit come straight from the source.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.MathUtil;

public class RoundingCurveModel extends FacadeCurveModel {

	private final CurveModel _source;
	private final int _precision;

	public RoundingCurveModel(final CurveModel source, final int precision) {
		super(source);
		this._source = source;
		this._precision = precision;
	}

	@Override
	public CurveModel getRootModel() {
		return _source.getRootModel();
	}

	@Override
	public String getName() {
		return _source.getName();
	}

	@Override
	public Date getZeroPoint() {
		return _source.getZeroPoint();
	}

	@Override
	public Unit getUnit() {
		return _source.getUnit();
	}

	@Override
	public Double getValue(long time) {
		// Looks up the source value at this time and rounds it on the spot, so a change in the
		// source shows up on the next read.
		return MathUtil.roundHalfToEven(_source.getValue(time), _precision);
	}

	@Override
	public SortedMap<Long, Double> getValues() {
		// Builds a new map on every call, so the cost grows with curve length and changes to the
		// result never reach the source.
		final TreeMap<Long, Double> roundedValues = new TreeMap<>();
		for(final Map.Entry<Long, Double> entry : _source.getValues().entrySet()) {
			roundedValues.put(entry.getKey(), MathUtil.roundHalfToEven(entry.getValue(), _precision));
		}
		return roundedValues;
	}
}
