/*
 * Network factory that yields a single source bound to the inherited address and gives the units
 * for that source's five measures.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

public class AtillaSourceFactory extends NetworkSourceFactory
{
    @Override
    protected String getDefaultIpAddress()
    {
        return "192.168.0.20";
    }

    @Override
    public Unit getUnit(String measureName)
    {
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        } else if ("gas".equals(measureName)) {
            return Unit.MILLIBAR;
        } else if ("drumSpeed".equals(measureName) || "airflow".equals(measureName)) {
            return Unit.RPM;
        }
        // Any other measure name has no unit and returns null.
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException
    {
        // Each call creates a new source bound to the inherited address field.
        return new MeasurementSource[] { new AtillaSource(this, _inetAddress) };
    }
}
