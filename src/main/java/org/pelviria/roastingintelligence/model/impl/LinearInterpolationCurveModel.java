/*
 * Mirrors a source curve on a whole-second grid and fills gaps with linearly interpolated points
 * every 1000 ms. Source times are truncated to a multiple of 1000, so several source points within
 * one second collapse onto one key holding the last value processed. It listens to the source and
 * updates the filled copy in place.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.MathUtil;

public class LinearInterpolationCurveModel extends FacadeCurveModel implements CurveModelListener {

    private final CurveModel _source;
    private final TreeMap<Long, Double> _values = new TreeMap<Long, Double>();

    public LinearInterpolationCurveModel(CurveModel source) {
        super(source);
        _source = source;
        _source.addListener(this);
        this.notifyCurveChanged(_source);
    }

    @Override
    public CurveModel getRootModel() {
        return _source.getRootModel();
    }

    @Override
    public String getName() {
        return _source.getName() + "Filled";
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
     * Fills the gap between time and the nearest earlier key. With no earlier key and time above
     * 0, a point with time's value is put at 0, so the curve starts flat. Gaps of 1000 ms or less
     * need no fill. Example: 0→20.0 and 3000→50.0 give a slope of 0.01 per ms and fill 1000→30.0
     * and 2000→40.0, each rounded by MathUtil.roundHalfToEven with 1.
     */
    private void fillCurve(TreeMap<Long, Double> values, long time) {
        Map.Entry<Long, Double> previousEntry = values.lowerEntry(time);
        if (previousEntry == null) {
            if (time <= 0) { return; }
            values.put(0L, values.get(time));
            previousEntry = values.firstEntry();
        }
        if (time - previousEntry.getKey() <= 1000L) { return; }
        double k = (values.get(time) - previousEntry.getValue()) / (time - previousEntry.getKey());
        for (long t = 1000L; t < time - previousEntry.getKey(); t += 1000L) {
            long filledValueKey = previousEntry.getKey() + t;
            double filledValueValue = previousEntry.getValue() + t * k;
            values.put(filledValueKey, MathUtil.roundHalfToEven(filledValueValue, 1));
        }
    }

    /**
     * Integer division truncates toward zero, so 2750 becomes 2000. When the source no longer has
     * time, only that grid point is removed, and the points filled around it stay.
     */
    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
        long normalizedTime = (time / 1000L) * 1000L;
        if (_source.getValues().containsKey(time)) {
            _values.put(normalizedTime, _source.getValue(time));
            this.fillCurve(_values, normalizedTime);
            this.fireCurveChanged(normalizedTime);
        } else if (_values.remove(normalizedTime) != null) {
            this.fireCurveChanged(normalizedTime);
        }
    }

    @Override
    public void notifyCurveChanged(CurveModel source) {
        _values.clear();
        if (!source.getValues().isEmpty()) {
            for (Map.Entry<Long, Double> entry : source.getValues().entrySet()) {
                long normalizedTime = (entry.getKey() / 1000L) * 1000L;
                _values.put(normalizedTime, entry.getValue());
                this.fillCurve(_values, normalizedTime);
            }
        }
        this.fireCurveChanged();
    }

}
