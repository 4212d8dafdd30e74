/*
 * Reads two temperatures from a controller over a serial Modbus RTU connection. open() opens the
 * port and reads the communications-unit register once. configure() picks the names of the two
 * channels. getValues() then reads a pair of input registers per channel from ADDRESSES and
 * decodes each pair as a 32-bit float. It converts the value from Celsius when the unit register
 * matched COMM_UNIT_CELSIUS, then returns a name-to-value map. Each failure is logged and turns
 * into an empty result rather than an exception.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.ModbusIOException;
import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class WatlowEzZoneSource extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(WatlowEzZoneSource.class);

    /**
     * Passed to each transaction, so a failed request is retried this many times before execute
     * throws.
     */
    private static final int MODBUS_SERIAL_RETRIES = 1;
    /**
     * Compared with the register value from determineCommUnit to decide whether readings need
     * converting.
     */
    private static final int COMM_UNIT_CELSIUS = 15;
    // Input register addresses of the temperature values, in the order of the configured channels
    private static final int[] ADDRESSES = { 450, 360 };
    /**
     * Channel names indexed in step with ADDRESSES, so its length must not exceed
     * ADDRESSES.length; both branches of configure give two names. Before configure it is null,
     * and the loop in getValues then throws inside its try and yields an empty map.
     */
    private volatile String[] _temperatures;
    private final SerialConnection _connection;
    /**
     * Stays 0 if open failed; in that case the connection is closed and getValues returns early
     * anyway.
     */
    private int _commUnit;

    public WatlowEzZoneSource(WatlowEzZoneSourceFactory factory, SerialParameters parameters) throws Exception {
        super(factory);
        _connection = new SerialConnection(parameters);
    }

    @Override
    public void open() {
        try {
            _connection.open();
            // The timeout is set before the first request, so the unit read below is already
            // bounded by it.
            _connection.setTimeout(300);
            _commUnit = determineCommUnit();
            fireStatusChanged();
        } catch (Exception ex) {
            // Any failure, including in the unit read, closes the port so isReady reports false;
            // the error is only logged and not rethrown.
            _connection.close();
            _log.error("Error opening serial Modbus RTU connection", ex);
        }

    }

    private int determineCommUnit() throws ModbusIOException, ModbusSlaveException, ModbusException {
        ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        transaction.setRetries(MODBUS_SERIAL_RETRIES);
        // Register 6234 | Logical register address 2970 • Communications Unit Type
        ModbusRequest request = new ReadInputRegistersRequest(2970, 1);
        request.setUnitID(1);
        request.setHeadless();
        transaction.setRequest(request);
        transaction.execute();

        ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
        // The raw unsigned register value is returned as is and later compared with
        // COMM_UNIT_CELSIUS.
        int commUnit = response.getRegisterValue(0);
        return commUnit;
    }

    @Override
    public boolean isReady() {
        return _connection.isOpen();
    }

    @Override
    public void configure(Collection<Channel> channels) {
        for (Channel channel : channels) {
            if ("exhaustTemperature".equals(channel.getName())) {
                _temperatures = new String[]{
                        "beanTemperature",
                        "exhaustTemperature"
                };
                return;
            }
        }
        _temperatures = new String[]{
                "beanTemperature",
                "environmentalTemperature"
        };

    }

    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    /**
     * Joins two 16-bit registers, high word first, and reinterprets the 32 bits as an IEEE-754
     * float. Example: registers 0x42C8 and 0x0000 give 0x42C80000, which is 100.0.
     */
    private Double getValue(ReadInputRegistersResponse response, int idx) {
        int register1 = response.getRegisterValue(idx);
        int register2 = response.getRegisterValue(idx + 1);
        int register3 = (register1 << 16) | register2;
        Double value = Double.valueOf(Float.intBitsToFloat(register3));
        return value;
    }


    @Override
    public Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        try {
            ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
            transaction.setRetries(MODBUS_SERIAL_RETRIES);
            Map<String, Double> temperatureValues = new LinkedHashMap<String, Double>();

            for (int i = 0; i < _temperatures.length; i++) {
                // Two registers per channel hold one float; the address comes from ADDRESSES at
                // the same index as the channel name.
                ReadInputRegistersRequest request = new ReadInputRegistersRequest(ADDRESSES[i], 2);
                request.setUnitID(1);
                request.setHeadless();
                // One transaction object is reused, with a fresh request set on each pass.
                transaction.setRequest(request);
                transaction.execute();

                ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
                double temperature = getValue(response, 0);
                if (_commUnit == COMM_UNIT_CELSIUS) {
                    // Passes the reading through Unit.FAHRENHEIT.from with Celsius as the source
                    // unit, matching the Fahrenheit unit the factory reports for these channels.
                    temperature = Unit.FAHRENHEIT.from(BigDecimal.valueOf(temperature), Unit.CELSIUS).doubleValue();
                }
                temperatureValues.put(_temperatures[i], temperature);
            }
            return temperatureValues;
        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);
            // A status change is announced only when the failure left the connection closed, so
            // listeners see the source drop out of ready.
            if (!_connection.isOpen()) {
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
