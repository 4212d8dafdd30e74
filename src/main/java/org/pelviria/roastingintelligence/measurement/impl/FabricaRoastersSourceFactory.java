/*
 * Builds the serial temperature source and carries a temperature unit setting that only labels its
 * readings. getParameters adds the unit choice to the parent's serial parameters, setup stores it,
 * and getUnit reports it for the two temperature measures. getMeasurementSources combines the
 * configured serial port with fixed line settings.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

public class FabricaRoastersSourceFactory extends SerialSourceFactory {

    private static final String[] TEMP_OPTIONS = new String[]{Unit.CELSIUS.name(), Unit.FAHRENHEIT.name()};
    private static final String PARAM_TEMP_UNIT = "temperatureUnit";

    /**
     * Celsius until setup picks otherwise.
     */
    private Unit _temperatureUnit = Unit.CELSIUS;


    @Override
    public Unit getUnit(String measureName) {
        // Only the two temperature measures have a unit; others get null, and the source itself
        // converts nothing.
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
            return _temperatureUnit;
        } else {
            return null;
        }
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());

        SourceParameter temperatureUnit = new SourceParameter(PARAM_TEMP_UNIT, String.class, _temperatureUnit.name());
        temperatureUnit.setOptions(TEMP_OPTIONS);
        parameters.add(temperatureUnit);

        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);

        for (SourceParameter parameter : parameters) {
            if (PARAM_TEMP_UNIT.equals(parameter.getName())) {
                // Any value other than FAHRENHEIT, ignoring case, including null or blank, falls
                // back to CELSIUS.
                _temperatureUnit = Unit.FAHRENHEIT.name().equalsIgnoreCase(parameter.getValue())
                        ? Unit.FAHRENHEIT
                        : Unit.CELSIUS;
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            SerialParameters parameters = new SerialParameters();
            parameters.setPortName(_serialPort);
            // 9600 baud, 8 data bits and one stop bit, with ASCII encoding and no echo, on the
            // port chosen through the parent's setup.
            parameters.setBaudRate(9600);
            parameters.setDatabits(8);
            // no parity
            parameters.setParity(0);
            parameters.setStopbits(1);
            parameters.setEncoding("ascii");
            parameters.setEcho(false);
            return new MeasurementSource[]{new FabricaRoastersSource(this,
                    parameters)};
        } catch (Exception ex) {
            // Any failure while building the parameters or the source surfaces as an IOException
            // naming the source class.
            throw new IOException("Error initializing "
                    + FabricaRoastersSource.class.getSimpleName(), ex);
        }
    }
}
