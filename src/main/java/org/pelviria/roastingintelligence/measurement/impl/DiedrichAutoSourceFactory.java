/*
 * Factory that adds a PLC version parameter to the network parameters inherited from
 * NetworkSourceFactory and builds the measurement sources for the chosen version. getUnit maps the
 * temperature channels to Fahrenheit and the gas and airflow channels, including their control
 * channels, to percent. setup stores the version, so getMeasurementSources must run after setup to
 * use anything other than the default VERSION1.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

/**
 * The factory for Diedrich source.
 */
public class DiedrichAutoSourceFactory
    extends NetworkSourceFactory
{
    /**
     * Parameter name, matched by setup against each incoming parameter.
     */
    private static final String PARAM_VERSION = "version";

    /**
     * Options for diedrich PLC version.
     */
    public static enum DiedrichPLCVersion { VERSION1, VERSION2, VERSION3 };

    /**
     * Stays VERSION1 until setup receives a version parameter.
     */
    private DiedrichPLCVersion _diedrichVersion = DiedrichPLCVersion.VERSION1;

    protected String getDefaultIpAddress()
    {
        return "192.168.251.202";
    }

    public Unit getUnit(String measureName)
    {
        if ("beanTemperature".equals(measureName)
                || "exhaustTemperature".equals(measureName)
                || "inletTemperature".equals(measureName))
        {
            return Unit.FAHRENHEIT;
        }
        else if ("gas".equals(measureName)
                || "airflow".equals(measureName)
                || "gasControl".equals(measureName)
                || "airflowControl".equals(measureName))
        {
            return Unit.PERCENT;
        }
        // Any other measure name has no unit.
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters()
    {
        Set<SourceParameter> parameters = new LinkedHashSet<>();

        // The current version's name becomes the parameter's value. All three enum names are
        // offered as options, each with a display name.
        SourceParameter version = new SourceParameter(PARAM_VERSION,
                String.class,
                this._diedrichVersion != null ? this._diedrichVersion.name() : null);
        version.setOptions(new String[]{ DiedrichPLCVersion.VERSION1.name(), DiedrichPLCVersion.VERSION2.name(), DiedrichPLCVersion.VERSION3.name() });
        version.setOptionDisplayName(DiedrichPLCVersion.VERSION1.name(), "IR series - ZII/Z2.5");
        version.setOptionDisplayName(DiedrichPLCVersion.VERSION2.name(), "CR series - ZII/Z2.5");
        version.setOptionDisplayName(DiedrichPLCVersion.VERSION3.name(), "DR/CR series - Semi-Auto/ZIII");
        parameters.add(version);

        // The version parameter is listed first, then the inherited ones, and the returned set
        // cannot be modified.
        parameters.addAll(super.getParameters());

        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception
    {
        // Inherited parameters are applied first; if that throws, the stored version is left
        // unchanged.
        super.setup(parameters);

        for (SourceParameter parameter : parameters)
        {
            if (PARAM_VERSION.equals(parameter.getName()))
            {
                String value = parameter.getValue();
                // A blank value is rejected. valueOf also throws IllegalArgumentException unless
                // the value matches an enum name exactly, so "version1" fails. If no version
                // parameter is present, the previous version is kept.
                if (value == null || value.trim().length() == 0)
                    throw new IllegalArgumentException("Version of Diedrich machine required!");
                this._diedrichVersion = DiedrichPLCVersion.valueOf(value);
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException
    {
        // VERSION1 yields one DiedrichAutoSource, VERSION2 adds a DiedrichProtosXSource alongside
        // it, and VERSION3 uses a DiedrichAutoZ3Source instead.
        if (DiedrichPLCVersion.VERSION1.equals(_diedrichVersion))
        {
            return new MeasurementSource[]{ new DiedrichAutoSource(this, _inetAddress) };
        }
        else if (DiedrichPLCVersion.VERSION2.equals(_diedrichVersion))
        {
            return new MeasurementSource[]{ new DiedrichAutoSource(this, _inetAddress), new DiedrichProtosXSource(this) };
        }
        else if (DiedrichPLCVersion.VERSION3.equals(_diedrichVersion))
        {
            return new MeasurementSource[]{ new DiedrichAutoZ3Source(this, this._inetAddress) };
        }

        // Reached only when the stored version is null.
        throw new IOException("Invalid Diedrich version");
    }
}
