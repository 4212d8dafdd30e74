/*
 * Turns a Phidget thermocouple interface into a measurement source. The parent class builds one
 * temperature sensor per configured channel through createSensor. configure then adds a fixed
 * ambient sensor at channel index 4 to the same sensor map. getValue sends the name
 * "ambientTemperature" to that ambient sensor and looks up every other name in the parent's value
 * map.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.PhidgetException;
import com.phidget22.ThermocoupleType;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.TemperatureSensorPhidget22;

/**
 * Supports a Phidget1048 device.
 */
public class Phidget1048Source extends AbstractPhidget22Source
{
    private final Log _log = LogFactory.getLog(Phidget1048Source.class);

    private static final int AMBIENT_CHANNEL = 4;

    public Phidget1048Source(MeasurementSourceFactory parentFactory)
    {
        super(parentFactory, false);
    }

    /**
     * Maps the channel's probe type string to the enum constant with exactly that name. Per
     * Enum.valueOf, an unknown name throws IllegalArgumentException and null throws
     * NullPointerException.
     */
    static ThermocoupleType getPhidgetTemperatureSensorType(String probeType)
    {
        return ThermocoupleType.valueOf(probeType);
    }

    @Override
    protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException
    {
        final ThermocoupleType thermocoupleType = getPhidgetTemperatureSensorType(channel.getProbeType());

        return new TemperatureSensorPhidget22(channel.getIndex(), _isHubPortDevice, 333,
                thermocoupleType);
    }

    @Override
    public synchronized void configure(Collection<Channel> channels)
    {
        // The ambient sensor is stored after the parent's configuration. By Map.put semantics it
        // replaces any sensor already stored under index 4.
        super.configure(channels);

        try
        {
            SensorPhidget22 sensor = new TemperatureSensorPhidget22(AMBIENT_CHANNEL, _isHubPortDevice,
                    333);
            _sensors.put(AMBIENT_CHANNEL, sensor);
            // If the constructor above throws, nothing is stored under index 4, and
            // getAmbientTemperature then returns null.
            sensor.setListener(this);
        }
        catch (PhidgetException ex)
        {
            _log.error("Error configuring ambient channel", ex);
        }
    }

    @Override
    public synchronized Double getValue(String channelName)
    {
        if (channelName.equals("ambientTemperature"))
        {
            return getAmbientTemperature();
        }
        return getValues().get(channelName);
    }

    /**
     * Gets the ambient temperature, or null if the ambient channel is not configured.
     */
    public Double getAmbientTemperature()
    {
        if (_sensors.containsKey(AMBIENT_CHANNEL))
        {
            return _sensors.get(AMBIENT_CHANNEL).getValue();
        }
        return null;
    }
}
