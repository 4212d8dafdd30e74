/*
 * Base for curve models that provides listener bookkeeping and a tail slice of the curve.
 * Listeners sit in a copy-on-write list, so each notification iterates a snapshot and a listener
 * may add or remove listeners while it is being notified.
 */
package org.pelviria.roastingintelligence.model.impl;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;

public abstract class AbstractCurveModel implements CurveModel {

    private final CopyOnWriteArrayList<CurveModelListener> _listeners = new CopyOnWriteArrayList<CurveModelListener>();

    /**
     * Copies the entries at or after fromKey. If fromKey itself is absent, it is added with the
     * last value before it, so the slice starts exactly at fromKey. Example: 0→10, 2000→30 with
     * fromKey 1000 gives 1000→10, 2000→30.
     */
    @Override
    public SortedMap<Long, Double> tailCurve(Long fromKey) {
        Double previousValue = null;
        TreeMap<Long, Double> subMap = new TreeMap<Long, Double>();
        for (Map.Entry<Long, Double> e : this.getValues().entrySet()) {
            if (e.getKey() >= fromKey) {
                subMap.put(e.getKey(), e.getValue());
            } else {
                previousValue = e.getValue();
            }
        }
        if ((!subMap.containsKey(fromKey)) && (previousValue != null)) {
            subMap.put(fromKey, previousValue);
        }
        return subMap;
    }

    @Override
    public void addListener(CurveModelListener listener) {
        this._listeners.add(listener);
    }

    @Override
    public void removeListener(CurveModelListener listener) {
        this._listeners.remove(listener);
    }

    @Override
    public void fireCurveChanged(long time) {
        for (CurveModelListener listener : this._listeners) {
            listener.notifyCurveChanged(this, time);
        }
    }

    @Override
    public void fireCurveChanged() {
        for (CurveModelListener listener : this._listeners) {
            listener.notifyCurveChanged(this);
        }
    }
}
