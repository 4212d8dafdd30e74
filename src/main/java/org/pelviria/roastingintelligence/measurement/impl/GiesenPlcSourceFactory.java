/*
 * Builds the Giesen source and adds a `drumSpeedUnit` parameter (HZ or RPM, default HZ) to the
 * inherited network parameters. `setup` runs the base setup first and then reads that parameter.
 * `getMeasurementSources` passes the chosen unit and the inherited address into one new
 * `GiesenPlcSource`. `getUnit` and `getAlias` map channel names for the rest of the program.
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

/**
 * Creates the source reading measures from the Giesen roaster PLC,
 * with a configurable drum speed unit.
 */
public class GiesenPlcSourceFactory extends NetworkSourceFactory {

    private static final String[] DRUM_SPEED_UNIT_OPTIONS = new String[]{
            Unit.HZ.name(), Unit.RPM.name()
    };
    private static final String PARAM_DRUM_SPEED_UNIT = "drumSpeedUnit";

    /**
     * Names reported in Celsius by `getUnit`.
     */
    private final Set<String> _supportedTemperatures = new HashSet<>(Arrays.asList(
            "beanTemperature",
            "exhaustTemperature",
            "otherTemperature"
    ));

    /**
     * HZ until `setup` receives a `drumSpeedUnit` parameter.
     */
    private Unit _drumSpeedUnit = Unit.HZ;

    @Override
    protected String getDefaultIpAddress() {
        return "192.168.2.180";
    }

    @Override
    public Unit getUnit(String measureName) {
        // A null name throws `NullPointerException` here, because `equals` is called on it.
        if (measureName.equals("gas") || measureName.equals("gasControl")) {
            return Unit.PERCENT;
        }
        if (measureName.equals("drumPressure") || measureName.equals("drumPressureControl")) {
            return Unit.PASCAL;
        }
        if (measureName.equals("drumSpeed") || measureName.equals("drumSpeedControl")) {
            // Both the measured and the controlled drum speed use the configured unit.
            return _drumSpeedUnit;
        }
        if (_supportedTemperatures.contains(measureName)) {
            return Unit.CELSIUS;
        }
        // Names not listed above, such as `airflow`, have no unit.
        return null;
    }

    @Override
    public String getAlias(String measureName) {
        if ("drumSpeedControl".equals(measureName)) {
            // Only the drum speed setpoint is renamed. Every other name maps to itself.
            return "drumSpeed";
        }
        return measureName;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());
        // The current unit is offered as the default, so the parameter shows the value already in
        // effect.
        SourceParameter drumSpeedUnit = new SourceParameter(PARAM_DRUM_SPEED_UNIT, String.class, _drumSpeedUnit.name());
        drumSpeedUnit.setOptions(DRUM_SPEED_UNIT_OPTIONS);
        parameters.add(drumSpeedUnit);

        // Callers receive a read-only view of this freshly built set.
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);

        for (SourceParameter parameter : parameters) {
            if (PARAM_DRUM_SPEED_UNIT.equals(parameter.getName())) {
                // Only `rpm`, in any letter case, selects RPM. Any other value, null included,
                // falls back to HZ.
                _drumSpeedUnit = Unit.RPM.name().equalsIgnoreCase(parameter.getValue()) ? Unit.RPM : Unit.HZ;
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // Each call creates a new source that captures the unit in effect now. A later `setup`
        // does not change sources already built.
        return new MeasurementSource[]{new GiesenPlcSource(this, _inetAddress, _drumSpeedUnit)};
    }
}
