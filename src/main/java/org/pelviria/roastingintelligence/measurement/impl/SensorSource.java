/*
 * Adapts a Sensor's listener callbacks to the measurement-source interface. configure keeps the
 * channels keyed by index and passes them to the sensor. Sensor events then fill a concurrent
 * cache keyed by channel name, while ambientTemperature always comes live from the sensor. isReady
 * mirrors whether the sensor is attached; detaching clears the cache, and attaching re-sends the
 * stored channels.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.Sensor;
import org.pelviria.roastingintelligence.sensor.SensorListener;

public class SensorSource extends AbstractMeasurementSource implements SensorListener {

    private static final Log _log = LogFactory.getLog(SensorSource.class);

    private final Sensor _sensor;

    private final ConcurrentHashMap<String, Double> _values;

    private final Map<Integer, Channel> _channels = new LinkedHashMap<>();

    public SensorSource(MeasurementSourceFactory factory, Sensor sensor) {
        super(factory);
        if (sensor == null) {
            throw new NullPointerException("sensor must not be null");
        }
        _sensor = sensor;
        _values = new ConcurrentHashMap<>(4);
    }

    @Override
    public synchronized void open() {
        try {
            // The listener is registered before opening, so events raised by open reach this
            // source; close removes it in the reverse order.
            _sensor.addSensorListener(this);
            _sensor.open();
        } catch (IOException ex) {
            _log.error("Error opening sensor", ex);
        }
    }

    /**
     * An IOException from the sensor is logged and not passed on to the caller.
     */
    @Override
    public synchronized void close() throws IOException {
        try {
            _sensor.removeSensorListener(this);
            _sensor.close();
            _log.info("Sensor closed");
        } catch (IOException ex) {
            _log.error("Error closing sensor", ex);
        }
    }

    @Override
    public synchronized boolean isReady() {
        return _sensor.isAttached();
    }

    @Override
    public Double getValue(String channelName) {
        if (channelName.equals("ambientTemperature")) {
            return _sensor.getAmbientTemperature();
        }
        return _values.get(channelName);
    }
    
    @Override
    public Map<String, Double> getValues() {
        // Copies the cache and then overwrites ambientTemperature with a fresh reading, so the
        // returned map shares nothing with _values.
        final HashMap<String, Double> values = new HashMap<>(_values);
        values.put("ambientTemperature", _sensor.getAmbientTemperature());
        return values;
    }
    
    @Override
    public void sensorAttached() {
        // Re-sends the channels stored by configure, so a reattached sensor gets the same setup
        // again.
        _sensor.configure(new ArrayList<>(_channels.values()));
        fireStatusChanged();
    }

    @Override
    public void sensorDetached() {
        _values.clear();
        fireStatusChanged();
    }

    @Override
    public void sensorValueChanged(int channelIndex, double value) {
        // Events for indexes that configure never stored are only logged; events for inactive
        // channels are dropped, so their names never enter the cache.
        if (_channels.containsKey(channelIndex)) {
            Channel channel = _channels.get(channelIndex);
            if (channel.isActive()) {
                _values.put(channel.getName(), value);
            }
        } else {
            _log.warn("Unexpected event for sensor channel " + channelIndex);
        }
    }

    @Override
    public void sensorError(Exception exception) {
        _log.error("Sensor error", exception);
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // Only the index map is reset, so cached values of channels no longer configured stay
        // until the sensor detaches.
        _channels.clear();
        for (final Channel channel : channels) {
            _log.info("Configuring " + channel.toString());
            _channels.put(channel.getIndex(), channel.clone());
        }
        _sensor.configure(channels);
    }
}
