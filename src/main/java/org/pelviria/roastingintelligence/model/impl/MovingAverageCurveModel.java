/*
 * Mirrors a source curve with each value replaced by a moving mean over up to windowSize values.
 * It listens to the source. A full rebuild averages by a count of points, while a single-point
 * update averages over a time range in seconds.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;

public class MovingAverageCurveModel extends FacadeCurveModel implements CurveModelListener {

    private final CurveModel _source;
    private final int _windowSize;
    private TreeMap<Long, Double> _values = new TreeMap<Long, Double>();

    public MovingAverageCurveModel(CurveModel source, int windowSize) {
        super(source);
        _source = source;
        _windowSize = windowSize;
        _source.addListener(this);
        this.notifyCurveChanged(_source);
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

    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
        // The range runs from windowSize seconds before time, inclusive, to one second after,
        // exclusive. Example: windowSize 3 and time 10000 cover keys 7000 to 10999. The statistics
        // keep only the last windowSize values added, so a denser range is cut to its latest
        // points.
        SortedMap<Long, Double> subMap = source.getValues().subMap(time - (_windowSize * 1000L), time + 1000L);
        if (!subMap.isEmpty()) {
            DescriptiveStatistics stats = new DescriptiveStatistics(_windowSize);
            for (Double value : subMap.values()) {
                stats.addValue(value);
            }
            _values.put(time, stats.getMean());
        } else {
            _values.remove(time);
        }
        // Fires even when nothing was stored at time.
        this.fireCurveChanged(time);
    }

    @Override
    public void notifyCurveChanged(CurveModel source) {
        _values.clear();
        if (!source.getValues().isEmpty()) {
            // Each point gets the mean of itself and up to windowSize - 1 preceding points.
            // Example: windowSize 2 over 10, 20, 40 gives 10, 15, 30.
            DescriptiveStatistics stats = new DescriptiveStatistics(_windowSize);
            TreeMap<Long, Double> values = new TreeMap<Long, Double>();
            for (Map.Entry<Long, Double> entry : _source.getValues().entrySet()) {
                stats.addValue(entry.getValue());
                values.put(entry.getKey(), stats.getMean());
            }
            _values = values;
        }
        this.fireCurveChanged();
    }

}
