/*
 * Factory for a four-channel temperature source: getTypes returns the thermocouple types K, J, E
 * and T, and getMeasurementSources builds one Phidget1048Source, wrapping any construction failure
 * in an IOException that keeps the cause.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

public class TemperaturePhidgetSourceFactory extends Phidget22SourceFactory {

    public static final String TYPE_K = "K";

    public static final String TYPE_J = "J";

    public static final String TYPE_E = "E";

    public static final String TYPE_T = "T";

    @Override
    public int getChannelCount() {
        return 4;
    }

    @Override
    public String[] getTypes() {
        return new String[] { TYPE_K, TYPE_J, TYPE_E, TYPE_T };
    }

    @Override
    public Unit getUnit(String measureName) {
        // Any name with at least one character before Temperature counts as Celsius, e.g.
        // beanTemperature; the bare word Temperature does not, and a null name throws.
        if (measureName.matches(".+Temperature")) {
            return Unit.CELSIUS;
        }
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            return new MeasurementSource[] {
                new Phidget1048Source(this)
            };
        } catch (Exception ex) {
            throw new IOException("Error instantiating MeasurementSources", ex);
        }
    }
}
