/*
 * Creates one laser colour source per call, using the serial port name held by the parent factory.
 * Only the "roastColor" measure has a unit, COLORTRACK, and every other name gets null.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

public class ColorTrackLaserSourceFactory extends SerialSourceFactory {

    @Override
    public Unit getUnit(String measureName) {
        return "roastColor".equals(measureName) ? Unit.COLORTRACK : null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        return new MeasurementSource[]{
            new ColorTrackLaserSource(this, _serialPort)
        };
    }

}
