package org.pelviria.roastingintelligence.sensor;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

import org.pelviria.roastingintelligence.model.Channel;

/**
 * Reading source that pushes attach, detach, value and error events to every registered listener;
 * close comes from Closeable.
 */
public interface Sensor extends Closeable {

    /**
     * Failure to open is reported as IOException.
     */
    void open() throws IOException;

    /**
     * Returns true if there is a sensor attached and it is working.
     *
     * @return true if there is a sensor attached and it is working.
     */
    boolean isAttached();

    /**
     * Selects which channels are measured.
     */
    void configure(Collection<Channel> measurementChannels);

    /**
     * Returns the ambient temperature or null if it is not possible to read the data.
     *
     * @return the ambient temperature or null if it is not possible to read the data.
     */
    Double getAmbientTemperature();

    /**
     * Adds a {@link SensorListener}.
     *
     * @param listener {@link SensorListener}.
     */
    void addSensorListener(SensorListener listener);

    /**
     * Removes a {@link SensorListener}.
     *
     * @param listener {@link SensorListener}.
     */
    void removeSensorListener(SensorListener listener);
}
