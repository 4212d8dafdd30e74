/*
 * Wraps a VoltageRatioInput channel used as a bridge input. The constructor binds the channel and
 * registers lifecycle listeners. configure, which the base class runs on each attach, enables the
 * bridge at 1x gain, sets the interval and change trigger, and subscribes to ratio changes. Each
 * ratio event goes through the supplied converter and becomes the current value.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import com.phidget22.BridgeGain;
import com.phidget22.Phidget;
import com.phidget22.PhidgetException;
import com.phidget22.VoltageRatioInput;
import com.phidget22.VoltageRatioInputVoltageRatioChangeEvent;
import com.phidget22.VoltageRatioInputVoltageRatioChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;

/**
 * Represents an RTD sensor connected to a {@link VoltageRatioInput} Phidget.
 */
public class RtdSensorPhidget22 extends AbstractPhidget22Sensor implements VoltageRatioInputVoltageRatioChangeListener {

    private final Log _log = LogFactory.getLog(RtdSensorPhidget22.class);
    private final static BridgeGain GAIN = BridgeGain.GAIN_1X;
    private final VoltageRatioInput _phidget;
    private final SensorValueConverterPhidget22 _valueConverter;

    public RtdSensorPhidget22(int channel, boolean isHubPortDevice, int dataInterval, SensorValueConverterPhidget22 valueConverter)
            throws PhidgetException {
        super(channel, isHubPortDevice, dataInterval);

        _phidget = new VoltageRatioInput();
        _valueConverter = valueConverter;

        setChannel(_channel, _isHubPortDevice);
        addListeners();
    }

    @Override
    public Phidget getPhidget() {
        return _phidget;
    }

    @Override
    public void configure() throws PhidgetException {
        try {
            _phidget.setBridgeEnabled(true);
            _phidget.setBridgeGain(GAIN);
            _phidget.setDataInterval(_dataInterval);
            // A change trigger of 0 makes the device report at every data interval, whether or not
            // the ratio moved.
            _phidget.setVoltageRatioChangeTrigger(0);
            // Removing before adding means repeated attaches do not leave this handler registered
            // twice.
            _phidget.removeVoltageRatioChangeListener(this);
            _phidget.addVoltageRatioChangeListener(this);
        } catch (PhidgetException e) {
            _log.error("Error configuring sensor " + getPhidgetName(), e);
        }
    }

    @Override
    public void onVoltageRatioChange(VoltageRatioInputVoltageRatioChangeEvent e) {
        try {
            // If the converter throws, the error is logged and the previous value stays in place.
            _value = _valueConverter.convertValue(e.getVoltageRatio());
        } catch (PhidgetException ex) {
            _log.error("Error reading value from  " + getPhidgetName(), ex);
        }
    }

}
