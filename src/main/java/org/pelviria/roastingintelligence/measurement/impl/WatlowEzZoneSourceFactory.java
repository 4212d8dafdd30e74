package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

/**
 * Offers a choice between two controller types for the same serial port and builds the matching
 * Modbus RTU source. getParameters lists the version choice followed by the inherited serial
 * parameters. setup stores the choice. getMeasurementSources then fixes the serial framing per
 * type and creates either a WatlowEzZoneSource or a SanFranciscanEurothermSource on the inherited
 * port. All three temperature names are reported in Fahrenheit regardless of type.
 */
public class WatlowEzZoneSourceFactory extends SerialSourceFactory {

    private static final String PARAM_VERSION = "version";

    public enum SanFranciscanVersion {
        WATLOW, EUROTHERM
    }

    /**
     * Measure names that getUnit reports in Fahrenheit.
     */
    private static final String[] TEMPERATURES = {
            "beanTemperature",
            "exhaustTemperature",
            "environmentalTemperature"
    };

    /**
     * Defaults to WATLOW until setup reads a version parameter.
     */
    private SanFranciscanVersion _version = SanFranciscanVersion.WATLOW;


    @Override
    public Unit getUnit(String measureName) {
        // Linear scan of the three names; any other name, or null, returns null.
        for (String temperature : TEMPERATURES) {
            if (temperature.equals(measureName)) {
                return Unit.FAHRENHEIT;
            }
        }
        return null;
    }


    @Override
    public Set<SourceParameter> getParameters() {
        // The version parameter is added first so it precedes the inherited serial parameters in
        // iteration order.
        Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>();
        SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, _version != null ? _version.name() : null);
        version.setOptions(new String[]{SanFranciscanVersion.WATLOW.name(), SanFranciscanVersion.EUROTHERM.name()});
        version.setOptionDisplayName(SanFranciscanVersion.WATLOW.name(), "Watlow EZ-ZONE");
        version.setOptionDisplayName(SanFranciscanVersion.EUROTHERM.name(), "Eurotherm EPC3008");
        parameters.add(version);
        parameters.addAll(super.getParameters());
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // Serial settings from the base factory are applied first, then the version; an empty
        // version or a name not in the enum aborts with IllegalArgumentException.
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            if (PARAM_VERSION.equals(parameter.getName())) {
                String value = parameter.getValue();
                if (value == null || value.trim().length() == 0) {
                    throw new IllegalArgumentException("Version of the San Franciscan machine required!");
                } else {
                    _version = SanFranciscanVersion.valueOf(value);
                }
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            // Each branch builds its own SerialParameters with the same port and RTU encoding but
            // a different baud rate and stop-bit setting.
            if (SanFranciscanVersion.WATLOW.equals(_version)) {
                SerialParameters parameters = new SerialParameters();
                parameters.setPortName(_serialPort);
                // 9600 baud, 8 data bits, parity setting 0 and stop-bit setting 3, used only for
                // the WATLOW type.
                parameters.setBaudRate(9600);
                parameters.setDatabits(8);
                parameters.setParity(0);
                parameters.setStopbits(3);
                parameters.setEncoding("rtu");
                parameters.setEcho(false);

                WatlowEzZoneSource source = new WatlowEzZoneSource(this, parameters);
                return new MeasurementSource[]{source};
            } else if (SanFranciscanVersion.EUROTHERM.equals(_version)) {
                SerialParameters parameters = new SerialParameters();
                parameters.setPortName(_serialPort);
                // 19200 baud, 8 data bits, parity setting 0 and stop-bit setting 1, used only for
                // the EUROTHERM type.
                parameters.setBaudRate(19200);
                parameters.setDatabits(8);
                parameters.setParity(0);
                parameters.setStopbits(1);
                parameters.setEncoding("rtu");
                parameters.setEcho(false);

                SanFranciscanEurothermSource source = new SanFranciscanEurothermSource(this, parameters);
                return new MeasurementSource[]{source};
            }
        } catch (Exception ex) {
            // Construction failures are wrapped with their cause kept.
            throw new IOException(ex);
        }
        return null;
    }

}
