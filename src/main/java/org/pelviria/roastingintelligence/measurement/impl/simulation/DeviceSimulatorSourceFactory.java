/*
 * Supplies the simulated device source to the demo framework. It offers a single "Default" type,
 * maps each control name to its unit, and returns one fresh DeviceSimulatorSource per call.
 */
package org.pelviria.roastingintelligence.measurement.impl.simulation;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;

public class DeviceSimulatorSourceFactory extends DemoSourceFactory {


    @Override
    public String[] getTypes() {
        // Only one type is offered.
        return new String[]{"Default"};
    }

    @Override
    public Unit getUnit(String measureName) {
        // Gas and airflow are in percent, drum speed is in RPM and drum pressure is in pascal;
        // other names give null.
        if ("gasControl".equals(measureName) ||
                "airflowControl".equals(measureName)) {
            return Unit.PERCENT;
        } else if ("drumSpeedControl".equals(measureName)) {
            return Unit.RPM;
        } else if ("drumPressureControl".equals(measureName)) {
            return Unit.PASCAL;
        } else {
            return null;
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // Each call creates a new simulator, so values are not shared between sources.
        return new MeasurementSource[]{new DeviceSimulatorSource(this)};
    }
}
