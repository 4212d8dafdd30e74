package org.pelviria.roastingintelligence.sensor;

/**
 * Receives sensor events.
 */
public interface SensorListener {

    /**
     * Triggered when the sensor is attached.
     */
    void sensorAttached();

    /**
     * Triggered when the sensor is detached.
     */
    void sensorDetached();

    /**
     * Triggered when the value of a channel changes.
     *
     * @param channel index of the channel
     * @param temperature the new value
     */
    void sensorValueChanged(int channel, double temperature);

    /**
     * Triggered when the sensor reports a failure; the exception carries the cause.
     */
    void sensorError(Exception ex);

}
