/*
 * Derives a rate-of-rise curve from a source curve model and caches it in a time-keyed map that it
 * keeps current by listening to the source. The constructor subscribes to the source and then runs
 * a full rebuild, so the map is filled before first use. A whole-curve change recomputes
 * everything via calcRor. A single-time change recomputes only the points from that time across
 * one fit window. Events are forwarded only for points whose value was added, altered or removed.
 * Reads are served from the cache and never from the source.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.RorPolyFitCalculator;
import com.pelviria.util.model.Unit;

import java.util.Collections;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.Smoothing;

public class RorCurveModel extends FacadeCurveModel implements CurveModelListener {

	/**
	 * Built with the smoothing window length, which also bounds how far a single-time update
	 * reaches.
	 */
	private final RorPolyFitCalculator _rorCalculator;
	private final CurveModel _source;
	private final TreeMap<Long, Double> _values = new TreeMap<>();
	private final Smoothing _smoothing;
	
	public RorCurveModel(final CurveModel source, final Smoothing smoothing) {
		super(source);
		_source = source;
		_smoothing = smoothing;
		_rorCalculator = new RorPolyFitCalculator(_smoothing.getWindowLength());
		_source.addListener(this);
		notifyCurveChanged(_source);
	}

	@Override
	public CurveModel getRootModel() {
		return _source.getRootModel();
	}
	
	@Override
	public String getName() {
		return _source.getName() + "RoR";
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
		return _values.get(time);
	}

	@Override
	public SortedMap<Long, Double> getValues() {
		return Collections.unmodifiableSortedMap(_values);
	}

	@Override
	public void notifyCurveChanged(final CurveModel source, final long time) {
		long t = time;
		// Walks forward in one-second steps from the changed time. Example: window length 5 and a
		// change at 10000 ms recompute 10000, 11000 and so on up to 14000, stopping sooner once
		// the source has no sample at or after t.
		while(t <= time + (_rorCalculator.getWindowLength() - 1) * 1000L && !source.getValues().tailMap(t).isEmpty()) {
			final Double riseRate = _rorCalculator.calcRorAtTime(source.getValues(), t, _smoothing.getInterval(), _smoothing.getOffset());
			if(riseRate != null) {
				// A point that did not exist before has a null old value, so equals returns false
				// and the addition also fires.
				final Double oldValue = _values.put(t, riseRate);
				if(!riseRate.equals(oldValue)) {
					fireCurveChanged(t);
				}
			}
			else {
				// No rate at this time drops any stale point, firing only if one was actually
				// there.
				if(_values.remove(t) != null) {
					fireCurveChanged(t);
				}
			}
			t += 1000L;
		}
	}

	@Override
	public void notifyCurveChanged(final CurveModel source) {
		// Clearing first means an empty source leaves an empty curve, and listeners are still told
		// of the full change.
		_values.clear();
		if(!source.getValues().isEmpty()) {
			_values.putAll(_rorCalculator.calcRor(source.getValues(), _smoothing.getInterval(), _smoothing.getOffset()));
		}
		fireCurveChanged();
	}
}
