/*
 * Base for Phidget22 sources that map configured channels to sensors and track readiness from
 * sensor attach and detach callbacks. configure closes the source, stores the given channels'
 * clones by index and builds a sensor through createSensor for each active one, with this object
 * as its listener; open then opens those sensors. getValues returns readings keyed by channel
 * name, and only while the source is ready.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.Phidget;
import com.phidget22.PhidgetException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorListenerPhidget22;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.util.MathUtil;

public abstract class AbstractPhidget22Source extends AbstractMeasurementSource implements SensorListenerPhidget22
{
    private static final Log _log = LogFactory.getLog(AbstractPhidget22Source.class);

    protected static final int DATA_INTERVAL = 333;

    /**
     * Kept in insertion order and keyed by channel index, so a repeated index keeps the last
     * channel given.
     */
    private final Map<Integer, Channel> _channels = new LinkedHashMap<>();
    /**
     * Holds sensors only for active channels whose creation succeeded.
     */
    protected final Map<Integer, SensorPhidget22> _sensors = new ConcurrentHashMap<>();

    private volatile boolean _ready = false;

    protected final boolean _isHubPortDevice;

    public AbstractPhidget22Source(MeasurementSourceFactory factory, boolean isHubPortDevice)
    {
        super(factory);
        _isHubPortDevice = isHubPortDevice;
    }

    protected abstract SensorPhidget22 createSensor(Channel channel) throws PhidgetException;

    protected int getChannelIndex(Phidget phidget) throws PhidgetException
    {
        return _isHubPortDevice ? phidget.getHubPort() : phidget.getChannel();
    }

    protected Collection<? extends Phidget> getPhidgets()
    {
        // Returns a new list, so callers iterate a snapshot and not the sensor map.
        ArrayList<Phidget> phidgets = new ArrayList<>();
        for (SensorPhidget22 sensor : _sensors.values()) {
            phidgets.add(sensor.getPhidget());
        }
        return phidgets;
    }

    protected String getPhidgetName(Phidget phidget)
    {
        try {
            // Asks the phidget itself and not the constructor flag; for example, a hub port device
            // on port 2 gives its class name followed by (Hub Port 2).
            if (phidget.getIsHubPortDevice()) {
                return String.format("%s (Hub Port %d)", phidget.getClass().getSimpleName(), phidget.getHubPort());
            } else {
                return String.format("%s (Channel %d)", phidget.getClass().getSimpleName(), phidget.getChannel());
            }
        } catch (PhidgetException e) {
            _log.error("Error accessing phidget " + phidget.getClass().getSimpleName(), e);
            return phidget.getClass().getSimpleName();
        }
    }

    @Override
    public synchronized void open()
    {
        // Opens only the sensors built by the last configure; before any configure this does
        // nothing.
        for (SensorPhidget22 sensor : _sensors.values()) {
            sensor.open();
        }
    }

    @Override
    public synchronized void close() throws IOException
    {
        // Readiness drops first, so getValues returns an empty map from here on, and listeners
        // hear of it only after every sensor is closed.
        _ready = false;
        for (SensorPhidget22 sensor : _sensors.values()) {
            sensor.close();
        }
        fireStatusChanged();
    }

    @Override
    public synchronized boolean isReady()
    {
        return _ready;
    }

    protected Map<Integer, Channel> getChannels()
    {
        return _channels;
    }

    @Override
    public synchronized void configure(Collection<Channel> channels)
    {
        try {
            // Reconfiguring starts from a closed state, and a close failure is only logged.
            close();
        } catch (IOException e) {
            _log.error("Error closing " + getClass().getSimpleName(), e);
        }
        _channels.clear();
        for (Channel channel : channels) {
            _log.info("Configuring " + channel.toString());
            _channels.put(channel.getIndex(), channel.clone());
        }
        // The new sensors stay unopened, and the source stays not ready, until open runs and a
        // sensor attaches.
        _sensors.clear();
        for (Channel channel : getChannels().values()) {
            if (!channel.isActive()) {
                continue;
            }
            try {
                SensorPhidget22 sensor = createSensor(channel);
                _sensors.put(channel.getIndex(), sensor);
                sensor.setListener(this);
            } catch (PhidgetException ex) {
                _log.error(String.format("Error creating Phidget at channel %d: %s", channel.getIndex(), ex));
            }
        }
    }

    @Override
    public synchronized Double getValue(String channelName)
    {
        // Runs a full getValues pass to get one entry; an unknown name or a missing reading gives
        // null.
        return getValues().get(channelName);
    }

    @Override
    public Map<String, Double> getValues()
    {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        Map<String, Double> values = new LinkedHashMap<>();
        for (Channel channel : getChannels().values()) {
            if (!channel.isActive()) {
                continue;
            }
            try {
                if (_sensors.containsKey(channel.getIndex())) {
                    SensorPhidget22 sensor = _sensors.get(channel.getIndex());
                    // Null readings are left out, and a sensor that throws is logged and skipped
                    // so the other channels are still read.
                    Double temperature = sensor.getValue();
                    if (temperature != null) {
                        // If two channels share a name, only the later value remains.
                        values.put(channel.getName(), temperature);
                    }
                }
            } catch (Exception ex) {
                _log.error("Error reading from sensor channel " + channel.getIndex(), ex);
            }
        }
        return values;
    }

    @Override
    public void sensorAttached()
    {
        // Only the change from not ready to ready notifies listeners.
        if (_ready) {
            return;
        }
        _ready = true;
        fireStatusChanged();
    }

    @Override
    public void sensorDetached()
    {
        if (!_ready) {
            return;
        }
        // Readiness holds while any sensor still reports attached; a sensor whose status can't be
        // read counts as detached.
        boolean newReady = false;
        for (SensorPhidget22 sensor : _sensors.values()) {
            try {
                if (sensor.getPhidget().getAttached()) {
                    newReady = true;
                }
            } catch (PhidgetException e) {
                _log.error("Error reading phidget status");
            }
        }
        if (!newReady) {
            _ready = newReady;
            fireStatusChanged();
        }
    }

    /**
     * Maps value linearly onto 0 to 100 over the range and rounds to zero places; for example, 50
     * in 0..200 gives 50/200*100 = 25, and 250 gives 125. If min and max are equal, the division
     * is by zero before rounding.
     */
    public static double value2Percentage(double value, double minValue, double maxValue)
    {
        return MathUtil.roundHalfToEven((value - minValue) / (maxValue - minValue) * 100, 0);
    }
}
