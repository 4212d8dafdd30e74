/*
 * Keeps a copy of a source curve with each value multiplied by an integer factor, kept current
 * through the source's change events. The constructor subscribes and then runs a full rebuild.
 * Single-time events rescale or drop just that point, and whole-curve events rebuild everything.
 * Every change is passed on to this model's own listeners.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.util.Collections;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;

public class ScalingCurveModel extends FacadeCurveModel implements CurveModelListener {

	private final CurveModel _source;
	private final TreeMap<Long, Double> _values = new TreeMap<>();
	private final int _factor;

	public ScalingCurveModel(final CurveModel source, final int factor) {
		super(source);
		_source = source;
		_factor = factor;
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
		return _values.get(time);
	}

	@Override
	public SortedMap<Long, Double> getValues() {
		return Collections.unmodifiableSortedMap(_values);
	}

	/**
	 * The integer multiplier applied to every source value.
	 */
	public int getFactor() {
		return _factor;
	}

	@Override
	public void notifyCurveChanged(final CurveModel source, final long time) {
		// If the source still holds this time, the point is rescaled and an event fires even when
		// the value is unchanged. Otherwise any cached point is dropped, firing only if one
		// existed. Example: factor 10 turns a source value of 20.5 into 205.0.
		if(_source.getValues().containsKey(time)) {
			_values.put(time, _source.getValue(time) * _factor);
			fireCurveChanged(time);
		}
		else {
			if(_values.remove(time) != null) {
				fireCurveChanged(time);
			}
		}
	}

	@Override
	public void notifyCurveChanged(final CurveModel source) {
		_values.clear();
		// The rebuild reads from the model passed in, not from the stored source field.
		source.getValues().entrySet().forEach(e -> _values.put(e.getKey(), e.getValue() * _factor));
		fireCurveChanged();
	}
}
