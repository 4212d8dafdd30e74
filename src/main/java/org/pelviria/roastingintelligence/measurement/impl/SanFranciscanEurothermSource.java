/*
 * Reads bean and environmental temperature from a controller over a serial Modbus RTU link. open
 * opens the serial port; getValues reads two input registers starting at 0x0121 from unit 1 in one
 * transaction and divides each by ten. If a failure leaves the port closed, the source closes
 * itself and notifies listeners. Channel configuration is ignored, so the source always reports
 * the same two names.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class SanFranciscanEurothermSource extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(SanFranciscanEurothermSource.class);
    /**
     * Retries per Modbus transaction after a failed attempt.
     */
    private static final int MODBUS_RETRIES = 2;

    private final SerialConnection _connection;

    public SanFranciscanEurothermSource(final MeasurementSourceFactory factory, final SerialParameters parameters) {
        super(factory);
        _connection = new SerialConnection(parameters);
        // Read timeout in milliseconds for each serial transaction.
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        try {
            _log.info("Open port " + _connection.getDescriptivePortName());
            _connection.open();
            fireStatusChanged();
        } catch (Exception ex) {
            // Closes the port again when open fails partway, and logs instead of throwing, so
            // callers check isReady.
            _connection.close();
            _log.error("Error opening serial Modbus RTU connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isOpen();
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // nothing
    }

    @Override
    public Double getValue(final String channelName) {
        return getValues().get(channelName);
    }

    /**
     * Registers hold tenths of a degree: 2153 becomes 215.3.
     */
    Double getDoubleValue(final int value) {
        return value / 10d;
    }

    /**
     * Synchronized so that only one transaction uses the serial connection at a time.
     */
    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        final ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        transaction.setRetries(MODBUS_RETRIES);
        final Map<String, Double> values = new LinkedHashMap<>();
        try {
            // Reads register 0x0121 and the one after it; index 0 is bean temperature and index 1
            // environmental temperature.
            final ModbusRequest request = new ReadInputRegistersRequest(0x0121, 2);
            request.setUnitID(1);
            transaction.setRequest(request);
            transaction.execute();
            final ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
            values.put("beanTemperature", getDoubleValue(response.getRegisterValue(0)));
            values.put("environmentalTemperature", getDoubleValue(response.getRegisterValue(1)));
        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);
            // While the port is still open the error is only logged and the map is returned with
            // whatever was filled, usually nothing.
            if (!_connection.isOpen()) {
                // A closed port means the link is gone, so the source closes and notifies
                // listeners, and isReady turns false.
                IOUtils.closeQuietly(this);
                fireStatusChanged();
                return Collections.emptyMap();
            }
        }
        return values;
    }

    @Override
    public void close() throws IOException {
        _log.info("Close port");
        _connection.close();
    }

}
