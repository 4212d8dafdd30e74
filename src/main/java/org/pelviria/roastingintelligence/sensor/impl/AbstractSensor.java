/*
 * Holds the listener set for Sensor implementations and passes each event to every registered
 * listener. CopyOnWriteArraySet iterates over a snapshot, so listeners may be added or removed
 * while an event is being delivered, and adding the same listener twice keeps only one entry.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.pelviria.roastingintelligence.sensor.Sensor;
import org.pelviria.roastingintelligence.sensor.SensorListener;

public abstract class AbstractSensor implements Sensor {

    private final Set<SensorListener> _sensorListeners = new CopyOnWriteArraySet<SensorListener>();

    @Override
    public void addSensorListener(SensorListener listener) {
        _sensorListeners.add(listener);
    }

    @Override
    public void removeSensorListener(SensorListener listener) {
        _sensorListeners.remove(listener);
    }

    /**
     * A listener that throws stops delivery to the listeners after it in the same loop, and the
     * exception reaches the subclass that fired the event.
     */
    protected void fireSensorAttached() {
        for (SensorListener listener : _sensorListeners) {
            listener.sensorAttached();
        }
    }

    protected void fireSensorDetached() {
        for (SensorListener listener : _sensorListeners) {
            listener.sensorDetached();
        }
    }

    protected void fireSensorError(Exception exception) {
        for (SensorListener listener : _sensorListeners) {
            listener.sensorError(exception);
        }
    }

    protected void fireSensorValueChanged(int channelIndex, double value) {
        for (SensorListener listener : _sensorListeners) {
            listener.sensorValueChanged(channelIndex, value);
        }
    }
}
