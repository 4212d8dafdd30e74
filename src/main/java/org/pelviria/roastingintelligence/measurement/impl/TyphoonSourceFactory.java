/*
 * Configures the network connection to a Typhoon roaster and builds its measurement source.
 * getParameters offers a "version" choice on top of the inherited network parameters. setup stores
 * the chosen version. getMeasurementSources then creates one TyphoonSource on the inherited
 * address, using a fixed set of three numbers per version. setup must therefore run before
 * getMeasurementSources if the default VERSION1 is not wanted.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

public class TyphoonSourceFactory extends NetworkSourceFactory {

    /**
     * Name of the version parameter, used both when offering it in getParameters and when reading
     * it back in setup.
     */
    private static final String PARAM_VERSION = "version";

    public enum TyphoonVersion {
        VERSION1, VERSION2
    }

    /**
     * Starts as VERSION1, so the factory works before setup has run or when setup gets no version
     * parameter.
     */
    private TyphoonVersion _version = TyphoonVersion.VERSION1;


    /**
     * Overrides the base factory's hook for the default device address.
     */
    @Override
    protected String getDefaultIpAddress() {
        return "192.168.0.210";
    }

    /**
     * Bean and environmental temperature are in Celsius and gas is in percent; any other name,
     * including null, yields null.
     */
    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) || "environmentalTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        } else if ("gas".equals(measureName)) {
            return Unit.PERCENT;
        } else {
            return null;
        }
    }


    @Override
    public Set<SourceParameter> getParameters() {
        // Copies the inherited parameters into a LinkedHashSet so they keep their order and the
        // version parameter comes last.
        Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());
        // The parameter's default value is the currently selected version, so after setup the
        // chosen version is shown back.
        SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, _version != null ? _version.name() : null);
        version.setOptions(new String[]{TyphoonVersion.VERSION1.name(), TyphoonVersion.VERSION2.name()});
        version.setOptionDisplayName(TyphoonVersion.VERSION1.name(), "Shoproaster");
        version.setOptionDisplayName(TyphoonVersion.VERSION2.name(), "Hybrid");
        parameters.add(version);
        // Callers get a read-only view; adding to the returned set throws
        // UnsupportedOperationException.
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // Inherited network settings are applied first; a failure there stops setup before the
        // version is read.
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            if (PARAM_VERSION.equals(parameter.getName())) {
                String value = parameter.getValue();
                if (value == null || value.trim().length() == 0) {
                    throw new IllegalArgumentException("Version of Typhoon machine required!");
                } else {
                    // valueOf needs the exact enum name, such as "VERSION2", and throws
                    // IllegalArgumentException for anything else, such as "Hybrid" or "version2".
                    _version = TyphoonVersion.valueOf(value);
                }
            }
        }
    }

    /**
     * @return the measurement source instances
     */
    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            if (TyphoonVersion.VERSION1.equals(_version)){
                // The three numbers passed to TyphoonSource differ only by version: 53, 54, 45 for
                // VERSION1 and 819, 820, 818 for VERSION2.
                return new MeasurementSource[]{ new TyphoonSource(this, _inetAddress, 53, 54, 45) };
            } else if (TyphoonVersion.VERSION2.equals(_version)) {
                return new MeasurementSource[]{ new TyphoonSource(this, _inetAddress, 819, 820, 818) };
            } else {
                throw new IllegalArgumentException("Version of Typhoon machine required!");
            }
        } catch (Exception ex) {
            // Every failure is rethrown as an IOException naming only the source class, including
            // the missing-version case above.
            throw new IOException("Error initializing measurement source " + TyphoonSource.class.getSimpleName());
        }
    }

}
