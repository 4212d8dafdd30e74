/*
 * Creates one ProbatSampleRoasterSource bound to the configured network address and tells callers
 * the unit and display alias for each measure name that source produces. No default address is
 * given.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

public class ProbatSampleRoasterSourceFactory extends NetworkSourceFactory {

    /**
     * Temperature channels produced by the source, all reported in Celsius.
     */
    private final Set<String> _supportedTemperatures = new HashSet<>(
        Arrays.asList("beanTemperature", "exhaustTemperature", "inletTemperature",
            "drumTemperature", "otherTemperature"));

    @Override
    public int getChannelCount() {
        return 0;
    }

    @Override
    public String[] getTypes() {
        return new String[]{"Default"};
    }

    @Override
    public Unit getUnit(final String measureName) {
        if (_supportedTemperatures.contains(measureName)) {
            return Unit.CELSIUS;
        }
        // Burner, fan and drum readbacks and their control channels are percentages, matching the
        // 0 to 100 limits of the source.
        if ("gas".equals(measureName) || "gasControl".equals(measureName)
            || "airflow".equals(measureName)
            || "airflowControl".equals(measureName)
            || "drumSpeed".equals(measureName)
            || "drumSpeedControl".equals(measureName)) {
            return Unit.PERCENT;
        }
        // The source converts pressure from kPa to Pascal before reporting it.
        if ("drumPressure".equals(measureName)) {
            return Unit.PASCAL;
        }
        // Names not produced by the source have no unit.
        return null;
    }

    @Override
    public String getAlias(final String measureName) {
        // drumSpeedControl is shown as drumSpeed; every other name is its own alias.
        if ("drumSpeedControl".equals(measureName)) {
            return "drumSpeed";
        }
        return measureName;
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        // Always a single source, built with the address held by the parent factory.
        return new MeasurementSource[]{new ProbatSampleRoasterSource(this, _inetAddress)};
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected String getDefaultIpAddress() {
        return null;
    }
}
