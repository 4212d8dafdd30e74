/*
 * Creates, for each channel, an RTD temperature sensor whose voltage-ratio converter is sized by
 * the channel's probe type.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.PhidgetException;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.RtdSensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.VoltageRatioToTemperatureConverter;

public class Phidget1046Source extends AbstractPhidget22Source {

    public Phidget1046Source(final MeasurementSourceFactory factory) {
        super(factory, false);
    }

    private double getResistance(final String probeType) {
        // "Pt1000" in any letter case gives 1000. Any other type, including null, gives 100.
        return "Pt1000".equalsIgnoreCase(probeType) ? 1000 : 100;
    }

    @Override
    protected SensorPhidget22 createSensor(final Channel channel) throws PhidgetException {
        double resistance = getResistance(channel.getProbeType());

        // The sensor is bound to the channel's index and the inherited hub-port flag.
        return new RtdSensorPhidget22(channel.getIndex(), _isHubPortDevice, 333, new VoltageRatioToTemperatureConverter(resistance));
    }

}
