/*
 * Configures and builds the gas and airflow source for the Phidget22 board. Alongside the parent's
 * parameters it exposes a gas pressure setting, which setup validates and stores as an enum
 * constant. getMeasurementSources turns that setting into a gas value converter and wraps it in a
 * single new source, so setup must run first.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.sensor.impl.DiedrichValueConverter;
import org.pelviria.roastingintelligence.sensor.impl.DiedrichVoltageValueConverter;

public class DiedrichGasAirflowSourceFactory extends Phidget22SourceFactory {
    public enum DiedrichGas {
        WC6, WC7, WC11, VOLTAGE_DIVIDER
    }

    private static final String PARAM_GAS = "diedrichGasPressure";

    /**
     * Null until setup sees the gas pressure parameter.
     */
    private DiedrichGas _gasPressure;

    @Override
    public int getChannelCount() {
        return 0;
    }

    @Override
    public String[] getTypes() {
        return new String[]{"Default"};
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(
                super.getParameters());

        SourceParameter gasPressure = new SourceParameter(PARAM_GAS, String.class,
                _gasPressure != null ? _gasPressure.name() : null);
        gasPressure.setOptions(new String[]{
                DiedrichGas.VOLTAGE_DIVIDER.name(),
                DiedrichGas.WC6.name(),
                DiedrichGas.WC7.name(),
                DiedrichGas.WC11.name()
        });
        parameters.add(gasPressure);

        // The combined set is returned read-only.
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);

        for (SourceParameter parameter : parameters) {
            if (PARAM_GAS.equals(parameter.getName())) {
                String value = parameter.getValue();
                // A missing or blank value fails setup; a name matching no constant also fails,
                // since Enum.valueOf throws IllegalArgumentException.
                if (value == null || value.trim().length() == 0) {
                    throw new IllegalArgumentException("Maximum gas pressure required!");
                }
                _gasPressure = DiedrichGas.valueOf(value);
            }
        }
    }

    @Override
    public Unit getUnit(String measureName) {
        if (measureName.equals("gas") || measureName.equals("airflow")) {
            // Gas and airflow are both reported as percent; any other measure has no unit and gets
            // null.
            return Unit.PERCENT;
        } else {
            return null;
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        SensorValueConverter gasValueConverter;
        // Switching on a null setting throws NullPointerException, so setup must have supplied the
        // gas pressure first; VOLTAGE_DIVIDER selects the voltage converter and each other option
        // the other converter class built with its own factor.
        switch (_gasPressure) {
            case VOLTAGE_DIVIDER:
                gasValueConverter = new DiedrichVoltageValueConverter();
                break;
            case WC6:
                gasValueConverter = new DiedrichValueConverter(1.7);
                break;
            case WC7:
                gasValueConverter = new DiedrichValueConverter(1.9);
                break;
            case WC11:
                gasValueConverter = new DiedrichValueConverter(3.1);
                break;
            default:
                throw new IllegalStateException("No maximum gas pressure");
        }
        // Each call builds a new converter and a new source.
        return new MeasurementSource[]{new DiedrichGasAirflowPhidget22Source(this, gasValueConverter)};
    }
}
