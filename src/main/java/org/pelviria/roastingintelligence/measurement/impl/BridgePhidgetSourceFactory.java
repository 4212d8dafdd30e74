/*
 * Describes a four-channel bridge input for Pt100 or Pt1000 sensors, reports Celsius for any
 * measure name ending in Temperature, and builds one Phidget1046Source tied to this factory.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

public class BridgePhidgetSourceFactory extends Phidget22SourceFactory {
    public static final String TYPE_PT100 = "Pt100";
    public static final String TYPE_PT1000 = "Pt1000";

    @Override
    public int getChannelCount() {
        return 4;
    }

    @Override
    public String[] getTypes() {
        return new String[] { TYPE_PT100, TYPE_PT1000 };
    }

    @Override
    public Unit getUnit(String measureName) {
        // matches needs the whole name to fit, with at least one character before Temperature, so
        // a bare Temperature or any other name gets null.
        if (measureName.matches(".+Temperature")) {
            return Unit.CELSIUS;
        }

        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            return new MeasurementSource[] {
                new Phidget1046Source(this)
            };
        } catch (Exception ex) {
            throw new IOException("Error instantiating MeasurementSources", ex);
        }
    }
}
