/*
 * Reads bean and exhaust temperature from a roaster over Modbus TCP. open connects once. Each
 * getValues call, and each getValue through it, runs one transaction on unit 1 and scales the raw
 * register values by a tenth. isReady is the connection's own connected state.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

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
 * Modbus source for Toper roasters.
 * <p>Reads three registers starting at register 0:<ul>
 * <li>Register 0: Bean temperature</li>
 * <li>Register 1: not used</li>
 * <li>Register 2: Exhaust temperature</li>
 * </ul></p>
 */
public class ToperSource extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(ToperSource.class);

    private static final int UNIT_ID = 1;

    /**
     * Bean temperature register.
     */
    private static final int BEAN_TEMPERATURE_REGISTER = 0;

    private final TCPMasterConnection _connection;

    public ToperSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        // 502 is the standard Modbus TCP port.
        this(factory, ipAddress, 502);
    }

    public ToperSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        try {
            _log.info("Open connection to " + _connection.getAddress().toString());
            _connection.connect();
            // Status listeners hear only about a successful connect; a failure is logged and
            // isReady stays false.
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
        // not configurable
    }

    /**
     * Each lookup runs a full Modbus read.
     */
    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    /**
     * Registers hold tenths of a degree: 2153 becomes 215.3.
     */
    Double getTemperature(int value) {
        return value / 10.0;
    }

    @Override
    public Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        try {
            final ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);

            // One request covers registers 0, 1 and 2; register 1 is read but left out of the map.
            final ModbusRequest request = new ReadMultipleRegistersRequest(BEAN_TEMPERATURE_REGISTER, 3);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            // A response of another type fails this cast and ends in the catch below.
            final ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
            final Map<String, Double> values = new LinkedHashMap<>();
            values.put("beanTemperature", getTemperature(response.getRegisterValue(0)));
            values.put("exhaustTemperature", getTemperature(response.getRegisterValue(2)));
            return values;
        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);
            // Only a dropped connection is closed and announced; errors on a live connection leave
            // it open for the next poll to retry.
            if (!_connection.isConnected()) {
                _connection.close();
                fireStatusChanged();
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Unlike the failure path in getValues, closing here fires no status event.
     */
    @Override
    public void close() throws IOException {
        _log.info("Close connection");
        _connection.close();
    }
}
