/*
 * Holds the user-editable settings for a generic Modbus TCP device and builds the source from
 * them. getParameters exposes the port, temperature unit, byte order, both storage formats and one
 * register field per measure. setup parses these back, rebuilds the register targets and then
 * gives each target its storage format. getMeasurementSources passes the resulting targets,
 * address, port and byte order to a new TCP source.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.util.Storage;

public class GenericModbusTcpSourceFactory extends NetworkSourceFactory {

    /**
     * Measures offered as register fields; gas is the only one outside the temperature set.
     */
    final static String [] MEASURES =
            new String [] {"beanTemperature", "exhaustTemperature", "burnerTemperature", "gas"};
    /**
     * Decides which storage format and unit a measure gets; any name outside this set is treated
     * like gas.
     */
    private final static Set<String> SUPPORTED_TEMPERATURES = new HashSet<String>(Arrays.asList("beanTemperature", "exhaustTemperature", "burnerTemperature"));

    private static final String PARAM_PORT = "port";
    private static final String PARAM_TEMP_UNIT = "temperatureUnit";
    private static final String PARAM_BIG_ENDIAN = "bigEndian";
    private static final String PARAM_STORAGE_TEMPERATURE = "storageFormatTemperature";
    private static final String PARAM_STORAGE_GAS = "storageFormatGas";
    private static final String PARAM_REGISTER_SUFFIX = "Register";

    private static final String[] TEMP_OPTIONS = new String[] { Unit.CELSIUS.name(), Unit.FAHRENHEIT.name() };

    public static final String[] STORAGE_OPTIONS = new String[] {
            Storage.FLOAT.name(), Storage.INTEGER.name(), Storage.INTEGER_16.name(), Storage.DECIMAL1.name(), Storage.DECIMAL1_16.name(),
            Storage.DECIMAL2.name(), Storage.DECIMAL2_16.name(), Storage.DECIMAL3.name()};

    protected int _port = 502;

    /**
     * Rebuilt on each setup call, and its insertion order fixes the polling order.
     */
    protected final Set<GenericModbusSource.ModbusConfig> _registers = new LinkedHashSet<GenericModbusSource.ModbusConfig>();

    protected Unit _temperatureUnit = Unit.CELSIUS;
    protected boolean _bigEndian;
    protected Storage _temperatureStorage = Storage.FLOAT;
    protected Storage _gasStorage = Storage.INTEGER;

    @Override
    protected String getDefaultIpAddress() {
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        final Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());
        parameters.add(new SourceParameter(PARAM_PORT, String.class, String.valueOf(_port)));
        SourceParameter temperatureUnit = new SourceParameter(PARAM_TEMP_UNIT, String.class, _temperatureUnit.name());
        temperatureUnit.setOptions(TEMP_OPTIONS);
        parameters.add(temperatureUnit);
        parameters.add(new SourceParameter(PARAM_BIG_ENDIAN, Boolean.class, Boolean.valueOf(_bigEndian).toString()));
        final SourceParameter temperatureStorageParameter = new SourceParameter(PARAM_STORAGE_TEMPERATURE, String.class, _temperatureStorage.name());
        temperatureStorageParameter.setOptions(STORAGE_OPTIONS);
        parameters.add(temperatureStorageParameter);
        final SourceParameter gasStorageParameter = new SourceParameter(PARAM_STORAGE_GAS, String.class, _gasStorage.name());
        gasStorageParameter.setOptions(STORAGE_OPTIONS);
        parameters.add(gasStorageParameter);
        // A measure without a configured target shows a null register value. If several targets
        // share a name, the last one found wins.
        for (String t: MEASURES) {
            String register = null;
            for (GenericModbusSource.ModbusConfig config: _registers) {
                if (t.equals(config.getName())) register = String.valueOf(config.getRegister());
            }
            parameters.add(new SourceParameter(t + PARAM_REGISTER_SUFFIX, String.class, register));
        }
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(final Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        // Clearing first means a measure whose register field is now blank is no longer read.
        _registers.clear();
        for (final SourceParameter parameter : parameters) {
            if (PARAM_PORT.equals(parameter.getName())) {
                // A non-numeric port throws NumberFormatException out of setup. Unknown storage
                // names, or a non-blank unknown unit name, make valueOf throw in the same way.
                _port = Integer.valueOf(parameter.getValue());
            } else if (PARAM_TEMP_UNIT.equals(parameter.getName()) && StringUtils.isNotBlank(parameter.getValue())) {
                _temperatureUnit = Unit.valueOf(parameter.getValue());
            } else if (PARAM_BIG_ENDIAN.equals(parameter.getName())) {
                _bigEndian = Boolean.valueOf(parameter.getValue());
            } else if (PARAM_STORAGE_TEMPERATURE.equals(parameter.getName())) {
                _temperatureStorage = Storage.valueOf(parameter.getValue());
            } else if (PARAM_STORAGE_GAS.equals(parameter.getName())) {
                _gasStorage = Storage.valueOf(parameter.getValue());
            } else if (parameter.getName().endsWith(PARAM_REGISTER_SUFFIX)) {
                // Removing the suffix yields the measure name: for example, "gasRegister" with
                // value "40" adds a target named "gas" on register 40.
                final String t = parameter.getName().replace(PARAM_REGISTER_SUFFIX, "");
                final String registerString = parameter.getValue();
                // A blank register value adds no target, so that measure is not polled.
                if (StringUtils.isNotBlank(registerString)) {
                    final int register = Integer.parseInt(registerString);
                    _registers.add(new GenericModbusSource.ModbusConfig(t, register));
                }
            }
        }
        // Storage formats are assigned after the loop because the parameter set has no fixed
        // order. The storage parameters may therefore arrive after the register ones.
        for (GenericModbusSource.ModbusConfig config: _registers) {
            if (SUPPORTED_TEMPERATURES.contains(config.getName())) config.setStorage(_temperatureStorage);
            else config.setStorage(_gasStorage);
        }
    }

    @Override
    public Unit getUnit(final String measureName) {
        // Temperatures use the configured unit, gas is reported as percent, and any other name
        // gets null.
        if (SUPPORTED_TEMPERATURES.contains(measureName))
            return _temperatureUnit;
        else if ("gas".equals(measureName))
            return Unit.PERCENT;
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // The source receives this factory's own register set and reads it on every poll, so a
        // later setup call changes what an existing source reads.
        return new MeasurementSource[]{ new GenericModbusTcpSource(this, _inetAddress, _port, _registers, _bigEndian) };
    }

}
