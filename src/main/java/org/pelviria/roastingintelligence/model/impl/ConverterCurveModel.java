/*
 * Mirrors a source curve with each value converted to another unit, shifted by an offset and
 * rounded. It registers itself as a listener on the source. On each notification it rebuilds or
 * updates its converted copy, then passes the change on to its own listeners.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.MathUtil;

public class ConverterCurveModel extends FacadeCurveModel implements CurveModelListener {
    /**
     * Same object as the inherited _source, which this field hides.
     */
    private final CurveModel _source;
    private Unit _unit;
    private double _offset;
    private TreeMap<Long, Double> _values = new TreeMap<Long, Double>();

    public ConverterCurveModel(CurveModel source, Unit unit, double offset) {
        super(source);
        _source = source;
        _unit = unit;
        _offset = offset;
        _source.addListener(this);
        this.notifyCurveChanged(_source);
    }

    public ConverterCurveModel(CurveModel source, Unit unit) {
        this(source, unit, 0.0);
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
    public synchronized Date getZeroPoint() {
        return _source.getZeroPoint();
    }

    @Override
    public Unit getUnit() {
        return _unit;
    }

    /**
     * Changing the unit or offset affects only values converted afterwards. Stored values stay
     * until the source next notifies.
     */
    public synchronized void setUnit(Unit unit) {
        _unit = unit;
    }

    public double getOffset() {
        return _offset;
    }

    public synchronized void setOffset(double offset) {
        _offset = offset;
    }

    @Override
    public synchronized Double getValue(long time) {
        return _values.get(time);
    }

    @Override
    public synchronized SortedMap<Long, Double> getValues() {
        // Read-only view of the current map. A full rebuild swaps in a new map, so a view taken
        // earlier keeps the old values.
        return Collections.unmodifiableSortedMap(_values);
    }

    /**
     * Null stays null. The value is converted with Unit.from only when the units differ, then the
     * offset is added, then MathUtil.roundHalfToEven is applied with 1. Example: with equal units
     * and offset 2.0, 180.04 becomes 182.04 before rounding.
     */
    private Double convertToUnit(Double value) {
        if (value == null) {
            return null;
        }
        double convertedValue = value;
        if (!_unit.equals(_source.getUnit())) {
            convertedValue = _unit.from(BigDecimal.valueOf(convertedValue), _source.getUnit()).doubleValue();
        }
        if (_offset != 0.0) {
            convertedValue = Double.valueOf(convertedValue + _offset);
        }
        convertedValue = MathUtil.roundHalfToEven(convertedValue, 1);

        return convertedValue;
    }

    @Override
    public synchronized void notifyCurveChanged(CurveModel source) {
        TreeMap<Long, Double> values = new TreeMap<Long, Double>();
        for (Map.Entry<Long, Double> entry : _source.getValues().entrySet()) {
            values.put(entry.getKey(), this.convertToUnit(entry.getValue()));
        }
        _values = values;
        this.fireCurveChanged();
    }

    @Override
    public synchronized void notifyCurveChanged(CurveModel source, long time) {
        // A null value from the notifying source removes the point, firing only if one existed.
        // Otherwise the value is reconverted and a change is always fired.
        Double value = source.getValue(time);
        if (value != null) {
            _values.put(time, this.convertToUnit(_source.getValue(time)));
            this.fireCurveChanged(time);
        } else {
            if (_values.remove(time) != null) {
                this.fireCurveChanged(time);
            }
        }
    }

}
