/*
 * Thins a source curve to every fifth second counted from its first sample, plus its last sample,
 * filtering at read time. It stores no values, using the inherited _source, and passes every
 * source change event straight through to its own listeners.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;

public class SkipCurveModel extends FacadeCurveModel implements CurveModelListener {

	public SkipCurveModel(final CurveModel source) {
		super(source);
		_source.addListener(this);
		notifyCurveChanged(_source);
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
		// Requires a non-empty source, since firstKey throws NoSuchElementException on an empty
		// map. Integer division truncates. Example: with the first key at 100000, time 110000
		// gives 10 s and is kept, 112000 gives 12 s and is dropped, and 105500 gives 5 and is
		// kept.
		long secs = (time - _source.getValues().firstKey()) / 1000L;
		if(secs % 5L == 0 || time == _source.getValues().lastKey()) {
			return _source.getValue(time);			
		}
		return null;
	}

	@Override
	public SortedMap<Long, Double> getValues() {
		final TreeMap<Long, Double> values = new TreeMap<>();
		for(Long time : _source.getValues().keySet()) {
			// Reuses the getValue filter, so source points holding null drop out as well.
			Double value = getValue(time);
			if(value != null) {
				values.put(time, value);
			}
		}
		return values;
	}

	@Override
	public void notifyCurveChanged(final CurveModel source, final long time) {
		fireCurveChanged(time);
	}

	@Override
	public void notifyCurveChanged(final CurveModel source) {
		fireCurveChanged();
	}
}
