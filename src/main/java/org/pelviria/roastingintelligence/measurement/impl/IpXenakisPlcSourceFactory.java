package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

/**
 * Factory for the IP Xenakis measurement source, read from a Siemens S7 PLC over the network.
 * Temperatures are reported in Celsius; gas, airflow and drum speed values and their controls in percent.
 */
public class IpXenakisPlcSourceFactory extends NetworkSourceFactory {

    /**
     * Used when no address has been configured for this factory.
     */
    @Override
    protected String getDefaultIpAddress() {
        return "10.100.0.15";
    }

    @Override
    public Unit getUnit(String measureName) {
        // Only the names listed here have a unit; any other name, including null, gets null.
        if ("beanTemperature".equals(measureName)
                || "exhaustTemperature".equals(measureName)
                || "burnerTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        } else if ("gas".equals(measureName)
                || "gasControl".equals(measureName)
                || "airflow".equals(measureName)
                || "airflowControl".equals(measureName)
                || "drumSpeed".equals(measureName)
                || "drumSpeedControl".equals(measureName)) {
            return Unit.PERCENT;
        }
        return null;
    }

    /**
     * @return Measurement source for this factory
     */
    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // Always exactly one source, reading from the address held by the base class.
        return new MeasurementSource[]{new IpXenakisPlcSource(this, _inetAddress)};
    }    
}
