/*
 * Wraps a Phidget22 TemperatureSensor channel and keeps its latest reading. The constructor binds
 * the channel and lifecycle listeners. configure, which runs on each attach, optionally sets the
 * thermocouple type, sets the interval and a zero change trigger, and subscribes. Each temperature
 * event is stored as reported, with no converter applied.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import com.phidget22.Phidget;
import com.phidget22.PhidgetException;
import com.phidget22.TemperatureSensor;
import com.phidget22.TemperatureSensorTemperatureChangeEvent;
import com.phidget22.TemperatureSensorTemperatureChangeListener;
import com.phidget22.ThermocoupleType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;

/**
 * Represents a temperature sensor connected to a {@link TemperatureSensor} Phidget.
 */
public class TemperatureSensorPhidget22 extends AbstractPhidget22Sensor
        implements SensorPhidget22, TemperatureSensorTemperatureChangeListener {

    private final Log _log = LogFactory.getLog(TemperatureSensorPhidget22.class);

    private final TemperatureSensor _phidget;
    /**
     * Null, as passed by the three-argument constructor, leaves the thermocouple type of the
     * device unchanged.
     */
    private final ThermocoupleType _type;

    public TemperatureSensorPhidget22(int channel, boolean isHubPortDevice, int dataInterval)
            throws PhidgetException {
        this(channel, isHubPortDevice, dataInterval, null);
    }

    public TemperatureSensorPhidget22(int channel, boolean isHubPortDevice,
            int dataInterval, ThermocoupleType type) throws PhidgetException {
        super(channel, isHubPortDevice, dataInterval);

        _phidget = new TemperatureSensor();
        _type = type;

        setChannel(_channel, _isHubPortDevice);
        addListeners();
    }

    @Override
    public Phidget getPhidget() {
        return _phidget;
    }

    @Override
    public void configure() {
        // Any failing setter is logged and skips the remaining steps, so a failed
        // setThermocoupleType leaves the channel without a temperature subscription.
        try {
            if (_type != null) {
                _phidget.setThermocoupleType(_type);
            }
            _phidget.setDataInterval(_dataInterval);
            _phidget.setTemperatureChangeTrigger(0);
            // Removing before adding keeps a single subscription when configure runs again after a
            // re-attach.
            _phidget.removeTemperatureChangeListener(this);
            _phidget.addTemperatureChangeListener(this);
        } catch (PhidgetException e) {
            _log.error("Error configuring sensor " + getPhidgetName(), e);
        }
    }

    @Override
    public void onTemperatureChange(TemperatureSensorTemperatureChangeEvent e) {
        // The reading is in degrees Celsius, the unit Phidget22 reports.
        _value = e.getTemperature();
    }

}
