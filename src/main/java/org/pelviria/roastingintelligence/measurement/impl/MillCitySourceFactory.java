/*
 * Builds the roaster's measurement sources from user parameters, choosing them by machine version.
 * setup() reads the version, serial port and temperature unit. For every version except VERSION4
 * it also sets up an inner Phidget factory that shares this factory's channel count, types and
 * units. getMeasurementSources() then combines sources by version: the Phidget source alone, the
 * Phidget source plus a Modbus serial MillCitySource, or a single MillCityMcrSource. getUnit()
 * maps the channel names these sources publish to display units.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

public class MillCitySourceFactory extends SerialSourceFactory  {

    private static final Log _log = LogFactory.getLog(MillCitySourceFactory.class);

    /**
     * Only these two names are offered; setup maps any other value to Celsius.
     */
    private static final String[] TEMP_OPTIONS = new String[] { Unit.CELSIUS.name(), Unit.FAHRENHEIT.name() };

    private static final String PARAM_VERSION = "millCityVersion";
    private static final String PARAM_TEMP_UNIT = "temperatureUnit";
    /**
     * Null until setup reads the version parameter, so getParameters offers no default before
     * then.
     */
    private MillCityVersion _millCityVersion;

    private Unit _temperatureUnit = Unit.FAHRENHEIT;

    /**
     * Stays null for VERSION4, which never uses it.
     */
    private Phidget22SourceFactory phidgetSourceFactory = null;

    public enum MillCityVersion {
        VERSION1,
        VERSION2A,
        VERSION2B,
        VERSION3,
        VERSION4
    }

    /**
     * This is a non-static inner class. It delegates unit and type questions to the enclosing
     * factory and builds its source from the enclosing fields at call time, so it sees the version
     * and unit that setup stored.
     */
    class MillCityPhidgetSourceFactory extends Phidget22SourceFactory{

        @Override
        public int getChannelCount() {
            return MillCitySourceFactory.this.getChannelCount();
        }

        @Override
        public String[] getTypes() {
            return MillCitySourceFactory.this.getTypes();
        }

        @Override
        public Unit getUnit(String measureName) {
            return MillCitySourceFactory.this.getUnit(measureName);
        }

        @Override
        public MeasurementSource[] getMeasurementSources() throws IOException {
            return new MeasurementSource[] {
                    new MillCityPhidget22Source(MillCitySourceFactory.this, MillCitySourceFactory.this._temperatureUnit, MillCitySourceFactory.this._millCityVersion)
                        };
        }
    }

    /**
     * Returns the display unit.
     *
     * @param type The measurement type to return the unit for
     */
    @Override
    public Unit getUnit(final String type) {

        // These names match the target names used by MillCitySource, including "inletTemperature"
        // for incoming air. Any other name gives null.
        if("beanTemperature".equals(type) || "exhaustTemperature".equals(type) || "environmentalTemperature".equals(type) || "inletTemperature".equals(type)) {
            return _temperatureUnit;
        } else if("gas".equals(type)) {
            return Unit.KILOPASCAL;
        } else if("drumSpeed".equals(type) || "airflow".equals(type)) {
            return Unit.HZ;
        }
        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        final Set<SourceParameter> parameters = new LinkedHashSet<>();

        // The version is added first, so setup, iterating this linked set in order, reads the
        // version before the serial-port check that depends on it.
        SourceParameter versionParameter = new SourceParameter(PARAM_VERSION, String.class, _millCityVersion != null ? _millCityVersion.name() : null);
        versionParameter.setOptions(new String[] { MillCityVersion.VERSION1.name(),
                MillCityVersion.VERSION2A.name(),
                MillCityVersion.VERSION2B.name(),
                MillCityVersion.VERSION3.name(),
                MillCityVersion.VERSION4.name()});
        parameters.add(versionParameter);
        parameters.addAll(super.getParameters());
        SourceParameter temperatureUnitParam = new SourceParameter(PARAM_TEMP_UNIT, String.class, _temperatureUnit.name());
        temperatureUnitParam.setOptions(TEMP_OPTIONS);
        parameters.add(temperatureUnitParam);
        // The returned set is read-only.
        return Collections.unmodifiableSet(parameters);
    }

    /**
     * Called before the source factory will be used.
     *
     * @throws Exception for each problem
     */
    @Override
    public void setup(final Set<SourceParameter> parameters) throws Exception {
        _log.info("Parameters: " + StringUtils.strip(parameters.toString(), "{}"));

        for (final SourceParameter parameter : parameters) {
            // valueOf is case-sensitive and throws IllegalArgumentException for a name that is not
            // one of the constants.
            if (PARAM_VERSION.equals(parameter.getName())) {
                final String value = parameter.getValue();
                if (value == null || value.trim().length() == 0) {
                    throw new IllegalArgumentException("Version of the Mill City machine required!");
                }
                _millCityVersion = MillCityVersion.valueOf((value));
            }
            else if ("serialPort".equals(parameter.getName())) {
                _serialPort = parameter.getValue();

                // An empty port is allowed only when VERSION1 was already read from an earlier
                // parameter; VERSION1 uses only the Phidget source.
                if ((_serialPort == null || _serialPort.trim().length() == 0) && !MillCityVersion.VERSION1.equals(_millCityVersion)) {
                    throw new IllegalArgumentException("Serial port required!");
                }
                if(_serialPort != null) {
                    // For example, "/dev/ttyUSB0" becomes "ttyUSB0", and other names pass
                    // unchanged. The stripped name is the one getMeasurementSources puts into the
                    // serial parameters.
                    _serialPortName = (_serialPort.startsWith("/dev/") ? _serialPort.substring("/dev/".length()) : _serialPort);
                }
                checkLinuxGroupMembership("dialout");
            }
            else if(PARAM_TEMP_UNIT.equals(parameter.getName())) {
                // The comparison is case-insensitive. Null or any other text selects Celsius: for
                // example, "fahrenheit" gives Fahrenheit and "KELVIN" gives Celsius.
                _temperatureUnit = Unit.FAHRENHEIT.name().equalsIgnoreCase(parameter.getValue()) ? Unit.FAHRENHEIT : Unit.CELSIUS;
            }
        }

        if(_millCityVersion.equals(MillCityVersion.VERSION1) || _millCityVersion.equals(MillCityVersion.VERSION2A) ||
                _millCityVersion.equals(MillCityVersion.VERSION2B) || _millCityVersion.equals(MillCityVersion.VERSION3)) {

            // The Phidget factory gets the same parameter set, so it is configured from the same
            // values.
            phidgetSourceFactory = new MillCityPhidgetSourceFactory();
            phidgetSourceFactory.setup(parameters);

        }
    }

    /**
     * Returns the measurement sources for the configured version.
     *
     * @return The measurement sources
     */
    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {

        try {
            // Serial settings are built for every version (RTU framing at 19200 baud with 8 data
            // bits), though only the Modbus-based versions use them.
            SerialParameters serialParameters = new SerialParameters();
            serialParameters.setPortName(this._serialPortName);
            serialParameters.setEncoding("rtu");

            serialParameters.setBaudRate(19200);
            serialParameters.setDatabits(8);
            serialParameters.setParity(0);
            serialParameters.setStopbits(3);
            serialParameters.setEcho(false);

            switch (_millCityVersion){
                case VERSION1:
                    return phidgetSourceFactory.getMeasurementSources();
                case VERSION2A:
                case VERSION2B:
                case VERSION3:
                    // Only the first Phidget source is taken; MillCityPhidgetSourceFactory returns
                    // exactly one.
                    return new MeasurementSource[]{ phidgetSourceFactory.getMeasurementSources()[0],
                            new MillCitySource(this, serialParameters, _millCityVersion) };
                case VERSION4:
                    return new MeasurementSource[]{ new MillCityMcrSource(this, serialParameters) };
            }

            throw new IllegalStateException("Invalid version");

        } catch (Exception ex) {
            // Every failure is rethrown unchecked rather than as IOException.
            throw new RuntimeException("Error creating MillCity source", ex);
        }
    }
}
