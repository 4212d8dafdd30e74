/*
 * Builds the IMF source. It adds a boolean `legacyPlc` parameter, default false, to the inherited
 * network parameters. `setup` parses it after the base setup, and the flag is passed into each
 * `ImfPlcSource` created, where it selects the register layout. `getUnit` reports Celsius for the
 * three temperatures that source produces and null for anything else.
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
 * Creates the source reading temperature measures from an IMF PLC.
 */
public class ImfPlcSourceFactory extends NetworkSourceFactory {

    private static final String PARAM_LEGACY_PLC = "legacyPlc";

    /**
     * False until `setup` sees a `legacyPlc` parameter.
     */
    private boolean _legacyPlc;

    @Override
    protected String getDefaultIpAddress() {
        return "192.168.2.32";
    }

    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) ||
            "inletTemperature".equals(measureName) ||
            "burnerTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        }
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());
        // The current flag is offered as the parameter's default text.
        parameters.add(new SourceParameter(PARAM_LEGACY_PLC, Boolean.class, String.valueOf(_legacyPlc)));
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            if (PARAM_LEGACY_PLC.equals(parameter.getName())) {
                // Only `true`, in any letter case, enables legacy mode. Any other value, null
                // included, disables it.
                _legacyPlc = "true".equalsIgnoreCase(parameter.getValue());
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // The flag is copied at creation time, so a later `setup` does not affect sources already
        // built.
        return new MeasurementSource[]{new ImfPlcSource(this, _inetAddress, _legacyPlc)};
    }
}
