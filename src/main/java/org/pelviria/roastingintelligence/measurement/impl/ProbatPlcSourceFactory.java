/*
 * Supplies units and aliases for the PLC measurement names and creates the PLC measurement source
 * at the configured network address. The address comes from the NetworkSourceFactory parent; this
 * factory offers no default.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

/**
 * A measurement source factory for the Probat Probatone roasters with a Beckhoff SPS over the Modbus UDP
 * protocol.
 */
public class ProbatPlcSourceFactory extends NetworkSourceFactory
{
    @Override
    protected String getDefaultIpAddress()
    {
        return null;
    }

    @Override
    public Unit getUnit(String measureName)
    {
        // Temperatures are Celsius, every gas, airflow and drum speed field is a percentage, and
        // drum pressure is millibar. Unknown names return null.
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName))
        {
            return Unit.CELSIUS;
        }
        else if ("gas".equals(measureName) || "gasControl".equals(measureName) || "airflow".equals(measureName)
                || "airflowControl".equals(measureName) || "drumSpeed".equals(measureName)
                || "drumSpeedControl".equals(measureName))
        {
            return Unit.PERCENT;
        }
        else if ("drumPressure".equals(measureName))
        {
            return Unit.MILLIBAR;
        }
        else
        {
            return null;
        }
    }

    @Override
    public String getAlias(String measureName)
    {
        // Only the drum speed control field is mapped onto its measured name; gasControl and
        // airflowControl keep their own names.
        if ("drumSpeedControl".equals(measureName))
        {
            return "drumSpeed";
        }
        return measureName;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException
    {
        // Each call creates a new source with its own UDP connection, which connects only when
        // open is called.
        return new MeasurementSource[] { new ProbatPlcSource(this, _inetAddress) };
    }
}
