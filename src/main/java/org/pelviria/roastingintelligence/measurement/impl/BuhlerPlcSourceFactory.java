/*
 * Configures and creates the PLC source for a network address: besides the inherited address
 * parameters it offers a version choice, which selects at creation time between the DB1604 reader
 * and the DB84 reader. setup must run before getMeasurementSources for a chosen version to take
 * effect; otherwise VERSION1 is used. Units are fixed per measure name.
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

public class BuhlerPlcSourceFactory extends NetworkSourceFactory {
    public enum BuhlerPlcVersion {
        VERSION1,
        VERSION2
    }

    private static final String PARAM_VERSION = "version";

    private BuhlerPlcVersion _machineVersion = BuhlerPlcVersion.VERSION1;
    private final Set<String> _supportedTemperatures = new HashSet<>(Arrays.asList("beanTemperature", "burnerTemperature", "afterburnerTemperature"));

    @Override
    protected String getDefaultIpAddress() {
        return "192.168.1.10";
    }

    @Override
    public Set<SourceParameter> getParameters() {
        // Copied into a LinkedHashSet so the parent's parameters keep their order with version
        // appended; the result is read-only.
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());

        // The current version is offered as the default value; the enum names are what is stored,
        // the display names only what users see.
        SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, _machineVersion != null ? _machineVersion.name() : null);
        version.setOptions(new String[] { BuhlerPlcVersion.VERSION1.name(), BuhlerPlcVersion.VERSION2.name() });
        version.setOptionDisplayName(BuhlerPlcVersion.VERSION1.name(), "RoastMaster 20");
        version.setOptionDisplayName(BuhlerPlcVersion.VERSION2.name(), "RoastMaster 60/120/240");
        parameters.add(version);

        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);

        for (SourceParameter parameter : parameters) {
            // A missing version parameter leaves the current version; a blank one fails, and an
            // unknown name fails through Enum.valueOf with IllegalArgumentException.
            if (PARAM_VERSION.equals(parameter.getName())) {
                String value = parameter.getValue();
                if (value != null && value.trim().length() != 0) {
                    _machineVersion = BuhlerPlcVersion.valueOf(value);
                } else {
                    throw new IllegalArgumentException("Version of the Buhler machine required!");
                }
            }
        }
    }

    @Override
    public Unit getUnit(String measureName) {
        if ("drumPressure".equals(measureName)) {
            return Unit.MILLIBAR;
        } else if ("airflow".equals(measureName) || "drumSpeed".equals(measureName)) {
            return Unit.PERCENT;
        }

        // Any other name, such as exhaustTemperature, gets null.
        if (_supportedTemperatures.contains(measureName)) {
            return Unit.CELSIUS;
        }

        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        MeasurementSource source = null;
        try {
            // VERSION1 reads DB1604 at rack 0, slot 1; VERSION2 reads DB84 at rack 0, slot 0.
            switch (_machineVersion) {
                case VERSION1:
                    source = new BuhlerPlcSource(this, _inetAddress);
                    break;
                case VERSION2:
                    source = new BuhlerPlcV2Source(this, _inetAddress);
                    break;
                default:
                    throw new IllegalStateException("Invalid machine version");
            }

            return new MeasurementSource[] { source };
        } catch (Exception e) {
            // A source that was already built is closed before the exception is passed on; the
            // rethrow keeps the original exception type.
            if (source != null) {
                source.close();
            }
            throw e;
        }
    }
}
