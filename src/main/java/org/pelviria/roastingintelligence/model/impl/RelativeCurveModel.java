/*
 * Mirrors a source curve with times re-based onto a zero point, keeping values unchanged. The zero
 * point is the roasting model's start date when one is set, else a local time taken from
 * NanoTime.currentTimeMillis. Every time is shifted by the gap between that zero point and the
 * source's zero point.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.NanoTime;

public class RelativeCurveModel extends FacadeCurveModel implements CurveModelListener {

    private final RoastingModel _roastingModel;
    private final CurveModel _source;
    private Date _zeroPoint;
    private TreeMap<Long, Double> _values;

    public RelativeCurveModel(RoastingModel roastingModel, CurveModel source) {
        super(source);
        _roastingModel = roastingModel;
        _source = source;
        _zeroPoint = new Date(NanoTime.currentTimeMillis());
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
        if (_roastingModel.getStartDate() == null) { return _zeroPoint; }
        return _roastingModel.getStartDate();
    }

    /**
     * The value is replaced at the next full rebuild unless it equals the start date.
     */
    public void setZeroPoint(Date zeroPoint) {
        _zeroPoint = zeroPoint;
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
     * Subtracts the gap between this zero point and the source's. Example: source zero 1000000,
     * this zero 1060000 and source time 90000 give 30000.
     */
    private long calcTime(long time) {
        long offsetMillis = this.getZeroPoint().getTime() - _source.getZeroPoint().getTime();
        return time - offsetMillis;
    }

    @Override
    public void notifyCurveChanged(CurveModel source) {
        // Unless the local zero point already equals the start date, which includes the case where
        // there is none, it is reset to the current time before re-basing.
        if (!_zeroPoint.equals(_roastingModel.getStartDate())) {
            _zeroPoint = new Date(NanoTime.currentTimeMillis());
        }
        TreeMap<Long, Double> values = new TreeMap<Long, Double>();
        for (Map.Entry<Long, Double> entry : _source.getValues().entrySet()) {
            long time = this.calcTime(entry.getKey());
            values.put(time, entry.getValue());
        }
        _values = values;
        this.fireCurveChanged();
    }

    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
        // Without a start date, every point triggers a full rebuild, which also resets the local
        // zero point to now. With a start date, only the re-based point is updated, and a null
        // source value removes it.
        if (this._roastingModel.getStartDate() != null) {
            Long transformedTime = Long.valueOf(this.calcTime(time));
            Double value = source.getValue(time);
            if (value != null) {
                _values.put(transformedTime, value);
                this.fireCurveChanged(transformedTime.longValue());
            } else if (_values.remove(transformedTime) != null) {
                this.fireCurveChanged(transformedTime.longValue());
            }
        } else {
            this.notifyCurveChanged(source);
        }
    }

}
