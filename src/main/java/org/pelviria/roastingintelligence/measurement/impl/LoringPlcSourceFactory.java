/*
 * Describes the PLC source to the application. It reports the four temperature channels in
 * Fahrenheit and gas in percent, and creates one LoringPlcSource on the configured address with
 * the default port.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

public class LoringPlcSourceFactory extends NetworkSourceFactory {
    private final Set<String> _supportedTemperatures = new HashSet<>(Arrays.asList("beanTemperature", "inletTemperature", "stackTemperature", "returnTemperature"));

    @Override
    protected String getDefaultIpAddress() {
        return "192.168.1.199";
    }

    @Override
    public Unit getUnit(String measureName) {
        // Names outside these five, including null, give a null unit.
        if (_supportedTemperatures.contains(measureName)) {
            return Unit.FAHRENHEIT;
        }
        if ("gas".equals(measureName)) {
            return Unit.PERCENT;
        }
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        return new MeasurementSource[] {
            new LoringPlcSource(this, _inetAddress)
        };
    }

    @Override
    public boolean supportsAutoStart(Set<SourceParameter> parameters) {
        // Claims auto start support whatever the parameters. This matches the roasting bit read
        // that LoringPlcSource performs when auto start is enabled.
        return true;
    }
}
