/*
 * Wraps a VoltageRatioInput channel whose sensor type selects the event stream. VOLTAGE_RATIO
 * listens for raw ratio changes; any other type listens for sensor-value changes already converted
 * by the Phidget's built-in sensor type. Either value passes through a converter and is stored as
 * the current reading; the four-argument constructor uses an identity converter. configure runs on
 * each attach from the base class.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import com.phidget22.Phidget;
import com.phidget22.PhidgetException;
import com.phidget22.VoltageRatioInput;
import com.phidget22.VoltageRatioInputSensorChangeEvent;
import com.phidget22.VoltageRatioInputSensorChangeListener;
import com.phidget22.VoltageRatioInputVoltageRatioChangeEvent;
import com.phidget22.VoltageRatioInputVoltageRatioChangeListener;
import com.phidget22.VoltageRatioSensorType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;

public class VoltageRatioInputSensorPhidget22 extends AbstractPhidget22Sensor
        implements VoltageRatioInputSensorChangeListener, VoltageRatioInputVoltageRatioChangeListener {

    /**
     * The logger is named after AbstractPhidget22Sensor, so messages from this class appear under
     * the base class's log category.
     */
    protected final Log _log = LogFactory.getLog(AbstractPhidget22Sensor.class);

    private final VoltageRatioInput _phidget;
    private final SensorValueConverterPhidget22 _valueConverter;
    private final VoltageRatioSensorType _type;

    public VoltageRatioInputSensorPhidget22(int channel, boolean isHubPortDevice, int dataInterval,
            VoltageRatioSensorType type, SensorValueConverterPhidget22 valueConverter)
            throws PhidgetException {

        super(channel, isHubPortDevice, dataInterval);

        _phidget = new VoltageRatioInput();
        _type = type;
        _valueConverter = valueConverter;

        setChannel(_channel, _isHubPortDevice);
        addListeners();
    }

    public VoltageRatioInputSensorPhidget22(int channel, boolean isHubPortDevice, int dataInterval,
            VoltageRatioSensorType type) throws PhidgetException {
        // The identity lambda stores values unchanged; for example, a ratio of 0.25 stays 0.25.
        this(channel, isHubPortDevice, dataInterval, type, x -> x);
    }

    @Override
    public Phidget getPhidget() {
        return _phidget;
    }

    /**
     * Synchronized, so calls to configure on one instance run one after another.
     */
    @Override
    public synchronized void configure() throws PhidgetException {
        try {
            _phidget.setSensorType(_type);
            _phidget.setDataInterval(_dataInterval);
            // Both triggers are set to 0 whichever stream is used, so events arrive every data
            // interval even when the value is unchanged.
            _phidget.setVoltageRatioChangeTrigger(0);
            _phidget.setSensorValueChangeTrigger(0);

            // Only the handler that matches _type is subscribed; since _type is final, an instance
            // never switches streams.
            if (VoltageRatioSensorType.VOLTAGE_RATIO.equals(_type)) {
                _phidget.removeVoltageRatioChangeListener(this);
                _phidget.addVoltageRatioChangeListener(this);
            } else {
                // Removing before adding keeps one subscription across re-attaches.
                _phidget.removeSensorChangeListener(this);
                _phidget.addSensorChangeListener(this);
            }
        } catch (PhidgetException e) {
            _log.error("Error configuring sensor " + getPhidgetName(), e);
        }
    }

    @Override
    public void onSensorChange(VoltageRatioInputSensorChangeEvent e) {
        try {
            // If conversion throws, the previous value stays in place.
            _value = _valueConverter.convertValue(e.getSensorValue());
        } catch (PhidgetException ex) {
            _log.error("Error reading value from  " + getPhidgetName(), ex);
        }
    }

    @Override
    public void onVoltageRatioChange(VoltageRatioInputVoltageRatioChangeEvent e) {
        try {
            // This path is taken only when _type is VOLTAGE_RATIO, so the converter receives the
            // raw bridge ratio.
            _value = _valueConverter.convertValue(e.getVoltageRatio());
        } catch (PhidgetException ex) {
            _log.error("Error reading value from  " + getPhidgetName(), ex);
        }
    }

}
