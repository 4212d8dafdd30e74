package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;

/**
 * Implements the Modbus factory.
 */
public class NordicCoffeeSourceFactory extends NetworkSourceFactory {

    private static final Log _log = LogFactory.getLog(NordicCoffeeSourceFactory.class);

    /**
     * Uses port 8888 rather than the 502 default of NordicCoffeeSource.
     */
    private static final int MODBUS_PORT = 8888;

    /**
     * Returns the target Modbus IP address.
     *
     * @return The Modbus IP address
     */
    @Override
    protected String getDefaultIpAddress() {
        // Offered as the host parameter until setup() accepts another one.
        return "192.168.97.7";
    }

    /**
     * Returns the Celsius unit for bean and exhaust temperature.
     *
     * @param type The measure type to return the unit for
     * @return The Celsius unit
     */
    @Override
    public Unit getUnit(final String type) {
        if ("beanTemperature".equals(type) || "exhaustTemperature".equals(type)) {
            return Unit.CELSIUS;
        }
        return null;
    }

    /**
     * Returns the measurement sources.
     *
     * @return Always 1 source
     * @throws IOException if the source can't be created
     */
    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {
        try {
            // _inetAddress comes from setup(), which must have run with a valid host before this
            // call.
            return new MeasurementSource[] { new NordicCoffeeSource(this, _inetAddress, MODBUS_PORT) };
        } catch (Exception ex) {
            // Only the source class name is carried in the message, and the original exception is
            // not attached.
            throw new IOException("Error initializing measurement source " + NordicCoffeeSource.class.getSimpleName());
        }
    }

}
