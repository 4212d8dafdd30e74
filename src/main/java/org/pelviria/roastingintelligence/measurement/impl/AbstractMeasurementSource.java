/*
 * Base for measurement sources that keeps the creating factory and a copy-on-write set of status
 * listeners. Subclasses call fireStatusChanged when readiness changes, and each listener is then
 * passed this source.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

public abstract class AbstractMeasurementSource implements MeasurementSource
{
    /**
     * Shared timeout that subclasses pass to their device clients.
     */
    protected static final int READ_TIMEOUT = 300;
    private final MeasurementSourceFactory _factory;
    /**
     * Being a set, it registers a listener added twice only once, and the copy-on-write set lets
     * notification iterate while listeners change.
     */
    private final Collection<MeasurementListener> _listeners = new CopyOnWriteArraySet<>();

    public AbstractMeasurementSource(MeasurementSourceFactory factory)
    {
        _factory = factory;
    }

    @Override
    public MeasurementSourceFactory getFactory()
    {
        return _factory;
    }

    @Override
    public void addMeasurementListener(MeasurementListener l)
    {
        _listeners.add(l);
    }

    @Override
    public void removeMeasurementListener(MeasurementListener l)
    {
        _listeners.remove(l);
    }

    protected void fireStatusChanged()
    {
        for (MeasurementListener l : _listeners) {
            l.statusChanged(this);
        }
    }

}
