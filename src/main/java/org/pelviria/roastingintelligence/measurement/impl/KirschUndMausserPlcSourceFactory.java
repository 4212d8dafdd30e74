/*
 * Creates the single KirschUndMausserPlcSource for the configured address and states the units of
 * its readings. Gas and airflow are in percent, the two pressures in hectopascal and drum speed in
 * rpm. The three temperatures follow a user-chosen temperatureUnit parameter that defaults to
 * Celsius. The values themselves are only labelled with that unit, not converted.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

public class KirschUndMausserPlcSourceFactory extends NetworkSourceFactory {

    /**
     * The options are the enum names, which setup compares against.
     */
    private static final String[] TEMP_OPTIONS = { Unit.CELSIUS.name(), Unit.FAHRENHEIT.name() };
    private static final String PARAM_TEMP_UNIT = "temperatureUnit";
    private Unit _temperatureUnit = Unit.CELSIUS;

    private final Set<String> _supportedTemperatures = new HashSet<String>(Arrays.asList(new String[] {
            "beanTemperature", "exhaustTemperature", "inletTemperature"
    }));

    @Override
    protected String getDefaultIpAddress() {
        return "10.32.176.124";
    }

    @Override
    public Unit getUnit(String measureName) {
        // measureName must not be null, since equals is called on it.
        if (measureName.equals("gas") || measureName.equals("airflow")) return Unit.PERCENT;
        else if (measureName.equals("gasPressure") || measureName.equals("drumPressure")) return Unit.HEKTOPASCAL;
        else if (measureName.equals("drumSpeed")) return Unit.RPM;
        else if (_supportedTemperatures.contains(measureName)) return _temperatureUnit;
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());
        // The default text is the name of the current unit.
        SourceParameter temperatureUnit = new SourceParameter(PARAM_TEMP_UNIT, String.class, _temperatureUnit.name());
        temperatureUnit.setOptions(TEMP_OPTIONS);
        parameters.add(temperatureUnit);
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            // Any value other than FAHRENHEIT, ignoring case, selects Celsius; if the parameter is
            // absent the previous unit is kept.
            if (PARAM_TEMP_UNIT.equals(parameter.getName()))
                _temperatureUnit = Unit.FAHRENHEIT.name().equalsIgnoreCase(parameter.getValue()) ?
                        Unit.FAHRENHEIT : Unit.CELSIUS;
        }
    }

    /**
     * @return Measurement source for this factory
     */
    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        return new MeasurementSource[]{new KirschUndMausserPlcSource(this, _inetAddress)};
    }
}
