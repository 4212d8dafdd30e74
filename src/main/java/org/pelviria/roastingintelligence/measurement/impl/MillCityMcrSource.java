/*
 * Reads a roaster controller over a serial Modbus connection, one register block per poll from
 * unit 1. It scales the registers into three temperatures plus gas, drum speed and airflow. open
 * must succeed before getValues returns data. A failed poll is logged and yields an empty map, and
 * status listeners are notified only if the connection has meanwhile closed.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class MillCityMcrSource extends AbstractMeasurementSource {
    private static final Log _log = LogFactory.getLog(MillCityMcrSource.class);

    private static final int MODBUS_SERIAL_RETRIES = 1;
    /**
     * Unit address set on every request, as a serial line can carry several devices.
     */
    private static final int UNIT_ID = 1;

    private final SerialConnection _connection;

    public MillCityMcrSource(MillCitySourceFactory factory, SerialParameters parameters) {
        super(factory);
        _connection = new SerialConnection(parameters);
    }

    @Override
    public void open() {
        try {
            _connection.open();
            // The timeout is set only after open succeeds. An open failure skips it and skips the
            // status notification.
            _connection.setTimeout(300);
            fireStatusChanged();
        } catch (Exception ex) {
            _log.error("Error opening serial Modbus connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isOpen();
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // no-op
    }

    @Override
    public Double getValue(String channelName) {
        // Runs a full poll for a single name. Names not produced, or any failed or closed poll,
        // give null.
        return getValues().get(channelName);
    }

    private Double getTemperatureValue(int value) {
        // Tenths to whole units: 2054 becomes 205.4.
        return value / 10d;
    }

    /**
     * Synchronized so two polls never share the serial line at once.
     */
    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        ModbusTransaction transaction = new ModbusSerialTransaction(_connection);
        transaction.setRetries(MODBUS_SERIAL_RETRIES);

        Map<String, Double> values = new LinkedHashMap<>();

        try {
            // Seven registers, offsets 0 to 6. Offset 1 is read but not mapped.
            ModbusRequest request = new ReadMultipleRegistersRequest(0x1000, 7);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse)transaction.getResponse();

            values.put("exhaustTemperature", getTemperatureValue(response.getRegisterValue(0)));
            values.put("beanTemperature", getTemperatureValue(response.getRegisterValue(2)));
            values.put("inletTemperature", getTemperatureValue(response.getRegisterValue(3)));
            // Gas is in thousandths, so 750 becomes 0.75.
            values.put("gas", response.getRegisterValue(4) / 1000d);
            // Drum speed and airflow are in hundredths, so 4500 becomes 45.0.
            values.put("drumSpeed", response.getRegisterValue(5) / 100d);
            values.put("airflow", response.getRegisterValue(6) / 100d);

            return values;
        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);
            // The connection is left as it is. Listeners hear of the failure only if it also
            // closed the connection.
            if (!isReady()) {
                fireStatusChanged();
            }
            return Collections.emptyMap();
        }
    }

    @Override
    public void close() throws IOException {
        _connection.close();
    }
}
