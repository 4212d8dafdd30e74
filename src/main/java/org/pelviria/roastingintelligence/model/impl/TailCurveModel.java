/*
 * Exposes only the part of a source curve at or after an offset time. It asks the supplier for the
 * offset on every read, so the cutoff can move without any rebuild. It holds no values and
 * forwards source change events unchanged.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.util.Collections;
import java.util.Date;
import java.util.SortedMap;
import java.util.function.Supplier;

import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;

public class TailCurveModel extends FacadeCurveModel implements CurveModelListener {

	private final Supplier<Long> _offsetSupplier;
	
	public TailCurveModel(final CurveModel source, final Supplier<Long> offsetSupplier) {
		super(source);
		_offsetSupplier = offsetSupplier;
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
		Long offset = _offsetSupplier.get();
		// A null offset hides the whole curve, and a time equal to the offset is included.
		if(offset != null && time >= offset) {
			return _source.getValue(time);
		}
		return null;
	}

	@Override
	public SortedMap<Long, Double> getValues() {
		Long offset = _offsetSupplier.get();
		if(offset != null) {
			// tailMap returns a view backed by the source map, inclusive of the offset. Later
			// source changes therefore show through in the returned map.
			return _source.getValues().tailMap(offset);
		}
		return Collections.emptySortedMap();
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
