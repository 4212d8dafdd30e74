package org.pelviria.roastingintelligence.sensor;

/**
 * Interface used by {@link SensorPhidget22} implementations to manage
 * attaching and detaching events from the sensor.
 */
public interface SensorListenerPhidget22 {

    /**
     * Triggered when a sensor is attached to a board.
     */
    void sensorAttached();

    /**
     * Triggered when a sensor is detached from a board.
     */
    void sensorDetached();
}
