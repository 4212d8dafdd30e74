/*
 * Mirrors a source curve with every time passed through a function, by default adding a fixed
 * offset, while values stay unchanged. It listens to the source, rebuilds or updates its shifted
 * copy, then notifies its own listeners.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.LongUnaryOperator;

import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;

public class OffsetCurveModel extends FacadeCurveModel implements CurveModelListener {

    private final CurveModel _source;
    private final LongUnaryOperator _offsetFunction;
    private TreeMap<Long, Double> _values;

    public OffsetCurveModel(CurveModel source, long offset) {
        // Example: offset -5000 moves a point at 12000 to 7000.
        this(source, t -> t + offset);
    }

    public OffsetCurveModel(CurveModel source, LongUnaryOperator offsetFunction) {
        super(source);
        _source = source;
        _offsetFunction = offsetFunction;
        _values = new TreeMap<Long, Double>();
        this._source.addListener(this);
        this.notifyCurveChanged(_source);
    }

    @Override
    public CurveModel getRootModel() {
        return this._source.getRootModel();
    }

    @Override
    public String getName() {
        return _source.getName();
    }

    @Override
    public Date getZeroPoint() {
        // Always the epoch, regardless of the source's zero point.
        return new Date(0L);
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
    public void notifyCurveChanged(CurveModel source) {
        TreeMap<Long, Double> values = new TreeMap<Long, Double>();
        for (Map.Entry<Long, Double> entry : _source.getValues().entrySet()) {
            // If the function maps two source times to one key, the later source time overwrites
            // the earlier one.
            long time = _offsetFunction.applyAsLong(entry.getKey());
            values.put(time, entry.getValue());
        }
        _values = values;
        this.fireCurveChanged();
    }

    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
        // The function is applied to the source time before the lookup in this map. A null source
        // value removes the shifted point, firing only if it existed.
        Long transformedTime = Long.valueOf(_offsetFunction.applyAsLong(time));
        Double value = source.getValue(time);
        if (value != null) {
            _values.put(transformedTime, value);
            this.fireCurveChanged(transformedTime.longValue());
        } else if (_values.remove(transformedTime) != null) {
            this.fireCurveChanged(transformedTime.longValue());
        }
    }

}
