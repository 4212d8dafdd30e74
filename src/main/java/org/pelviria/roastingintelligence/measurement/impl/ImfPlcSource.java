/*
 * Polls an IMF PLC over Modbus TCP for three temperatures and is read-only. The legacy flag
 * selects the register layout: three plain integer registers starting at address 0, or six
 * registers starting at address 10 decoded as three 32-bit floats. `open` must succeed before
 * `getValues` returns anything. Any failed read closes the connection and fires a status change,
 * so `isReady` turns false and later reads stay empty until `open` is called again.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.InputRegister;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Queries an IMF PLC over Modbus TCP and produces the temperature
 * measures accordingly.
 */
public class ImfPlcSource extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(CoffeetoolPlcSource.class);

    private final TCPMasterConnection _connection;
    private final boolean _legacyPlc;

    public ImfPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, boolean legacyPlc) {
        // Uses port 502, the standard Modbus TCP port.
        this(factory, ipAddress, 502, legacyPlc);
    }

    public ImfPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port, boolean legacyPlc) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        _connection.setTimeout(300);
        _legacyPlc = legacyPlc;
    }

    @Override
    public void open() {
        try {
            _connection.connect();
            // Listeners are notified only after a successful connect. A failure is only logged.
            fireStatusChanged();
        } catch (Exception ex) {
            _log.error("Error opening Modbus connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isConnected();
    }

    @Override
    public void configure(Collection<Channel> channels) {
    }

    public Unit getUnit() {
        return Unit.CELSIUS;
    }

    @Override
    public Double getValue(String channelName) {
        // Each call performs a full Modbus read just to pick out one entry.
        return getValues().get(channelName);
    }

    private double getFoatingPointValue(ReadMultipleRegistersResponse response, int register) {
        return getFoatingPointValue(response.getRegisters(), register);
    }

    /**
     * The first register holds the high 16 bits and the next holds the low 16 bits of an IEEE
     * float. For example, registers 0x4348 and 0x0000 give the bits 0x43480000, which is 200.0.
     */
    private double getFoatingPointValue(InputRegister[] registers, int register) {
        int lower = registers[register + 1].getValue();
        int higher = registers[register].getValue();
        int value = (higher << 16) | lower;
        return Float.intBitsToFloat(value);
    }

    private double getIntegerValue(ReadMultipleRegistersResponse response, int register) {
        // Legacy registers are used as raw integers with no scaling.
        return response.getRegister(register).getValue();
    }

    @Override
    public Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        try {
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            // Legacy mode reads 3 registers from address 0. Otherwise it reads 6 registers from
            // address 10, taken as float pairs at offsets 0, 2 and 4.
            ModbusRequest request = new ReadMultipleRegistersRequest(_legacyPlc ? 0 : 10, _legacyPlc ? 3 : 6);
            transaction.setRequest(request);
            transaction.execute();
            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
            // A `LinkedHashMap` keeps the order bean, inlet, burner.
            Map<String, Double> temperatureValues = new LinkedHashMap<>();
            if (_legacyPlc) {
                temperatureValues.put("beanTemperature", getIntegerValue(response, 0));
                temperatureValues.put("inletTemperature", getIntegerValue(response, 1));
                temperatureValues.put("burnerTemperature", getIntegerValue(response, 2));
            } else {
                temperatureValues.put("beanTemperature", getFoatingPointValue(response, 0));
                temperatureValues.put("inletTemperature", getFoatingPointValue(response, 2));
                temperatureValues.put("burnerTemperature", getFoatingPointValue(response, 4));
            }
            return temperatureValues;
        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);
            // No retry is made. Closing here is what makes `isReady` report false on the next
            // call.
            _connection.close();
            fireStatusChanged();
            return Collections.emptyMap();
        }
    }

    @Override
    public void close() throws IOException {
        _connection.close();
    }
}
