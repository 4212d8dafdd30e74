/*
 * Creates CarmomaqNetworkSource instances for a network address and maps measure names to units:
 * the two temperatures are Celsius, and the gas, airflow and drum speed values, with their control
 * twins, are percent.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

public class CarmomaqNetworkSourceFactory extends NetworkSourceFactory {
    @Override
    protected String getDefaultIpAddress() {
        return "192.168.5.11";
    }

    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        } else if ("gas".equals(measureName) || "gasControl".equals(measureName)
                || "airflow".equals(measureName) || "airflowControl".equals(measureName)
                || "drumSpeed".equals(measureName) || "drumSpeedControl".equals(measureName)) {
            return Unit.PERCENT;
        }

        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // Each call builds a new, unopened source on port 502 for the configured address.
        return new MeasurementSource[] { new CarmomaqNetworkSource(this, _inetAddress) };
    }
}
