/*
 * Network factory for the Modbus source. It supplies a fixed default IP address and reports
 * Celsius for beanTemperature and exhaustTemperature, null otherwise. It builds one ToperSource on
 * the configured address, turning any failure into an IOException whose message names the source
 * class but carries no cause.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

public class ToperSourceFactory extends NetworkSourceFactory {

    @Override
    protected String getDefaultIpAddress() {
        return "192.168.137.90";
    }

    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) ||
                "exhaustTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        }
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            return new MeasurementSource[] { new ToperSource(this, _inetAddress) };
        } catch (Exception ex) {
            throw new IOException("Error initializing measurement source " + ToperSource.class.getSimpleName());
        }
    }
}
