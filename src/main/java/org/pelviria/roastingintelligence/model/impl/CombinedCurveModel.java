/*
 * Merges several curve models into one curve, where each time takes its value from the earliest
 * source in the array that has one. The model listens to every source: a full change rebuilds the
 * whole map, while a single-time change recomputes only that time, and both forward change events
 * to this model's own listeners. The root model, zero point and unit come from the first source.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;

public class CombinedCurveModel extends AbstractCurveModel implements CurveModelListener {
    private final CurveModel[] _sources;
    /**
     * Replaced as a whole by a full rebuild. Reads and writes happen under the instance lock.
     */
    private volatile TreeMap<Long, Double> _values = new TreeMap<Long, Double>();

    public CombinedCurveModel(CurveModel... sources) {
        if (sources == null || sources.length <= 1) {
            throw new IllegalArgumentException("Specify at least two models");
        }
        _sources = sources;
        for (CurveModel source : _sources) {
            source.addListener(this);
            // Each call rebuilds the full map and fires an event, so construction does this once
            // per source.
            this.notifyCurveChanged(source);
        }
    }


    @Override
    public CurveModel getRootModel() {
        return this._sources[0].getRootModel();
    }

    @Override
    public <T extends CurveModel> T getModel(Class<T> type) {
        // The combined model matches first. Otherwise sources are searched in order, the first
        // non-null result wins, and null is returned if none match.
        if (type.isInstance(this)) {
            return (T) this;
        }
        for (CurveModel source : this._sources) {
            T result = source.getModel(type);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public String getName() {
        String name = "";
        for (CurveModel source : this._sources) {
            if (!name.isEmpty()) {
                name += "/";
            }
            name += source.getName();
        }
        // For example, sources named "a" and "b" give "[a/b]".
        return String.format("[%s]", name);
    }

    @Override
    public Date getZeroPoint() {
        return this._sources[0].getZeroPoint();
    }

    @Override
    public Unit getUnit() {
        return this._sources[0].getUnit();
    }

    @Override
    public synchronized Double getValue(long time) {
        return _values.get(time);
    }

    @Override
    public synchronized SortedMap<Long, Double> getValues() {
        return new TreeMap<Long, Double>(_values);
    }

    @Override
    public synchronized void notifyCurveChanged(CurveModel source, long time) {
        for (CurveModel s : this._sources) {
            // A source that has the key but a null value is skipped, so the next source is tried.
            // An event fires only if the stored value actually changed.
            if (s.getValues().containsKey(time)) {
                Double value = s.getValue(time);
                if (value != null) {
                    Double oldValue = _values.put(time, value);
                    if (!value.equals(oldValue)) {
                        this.fireCurveChanged(time);
                    }
                    return;
                }
            }
        }
        // No source has a value, so the time is dropped, firing an event only if it was present.
        if (_values.remove(time) != null) {
            this.fireCurveChanged(time);
        }
    }

    @Override
    public synchronized void notifyCurveChanged(CurveModel source) {
        TreeMap<Long, Double> values = new TreeMap<Long, Double>();
        // Pick values from the end
        for (int i = _sources.length - 1; i >= 0; i--) {
            values.putAll(this._sources[i].getValues());
        }
        // Replacing rather than merging drops times that no source has any more.
        _values = values;
        this.fireCurveChanged();
    }

}
