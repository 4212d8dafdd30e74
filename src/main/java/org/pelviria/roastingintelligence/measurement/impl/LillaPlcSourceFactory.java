/*
 * Creates the single LillaPlcSource for the configured network address and reports its bean,
 * exhaust, burner and stack temperatures in Fahrenheit; any other measure name has no unit.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

public class LillaPlcSourceFactory extends NetworkSourceFactory {

    @Override
    protected String getDefaultIpAddress() {
        return "192.168.1.100";
    }

    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) ||
                "exhaustTemperature".equals(measureName) ||
                "burnerTemperature".equals(measureName) ||
                "stackTemperature".equals(measureName))
            return Unit.FAHRENHEIT;
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        return new MeasurementSource[] { new LillaPlcSource(this, _inetAddress) };
    }
}
