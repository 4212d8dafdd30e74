/*
 * Serial-port factory for the exhaust and bean temperature source: it reports Celsius for exactly
 * those two names and null for any other, and builds one SantokerSource on the port name stored by
 * setup.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

public class SantokerSourceFactory extends SerialSourceFactory {

    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) ||
                "exhaustTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        }
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        return new MeasurementSource[] {
            new SantokerSource(this, _serialPortName)
        };
    }
}
