/*
 * Reads bean temperature, environmental temperature and a gas value from a roaster over Modbus
 * TCP, with the three register numbers given by the caller. The constructor derives the lowest and
 * highest of them. Each getValues call reads that whole span in one transaction and picks each
 * value out by its offset from the lowest register. Temperatures are scaled by a tenth; gas is
 * returned raw.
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
 *  Modbus source for Typhoon roasters.
 */
public class TyphoonSource extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(TyphoonSource.class);

    private static final int UNIT_ID = 1;

    private static final int READ_TIMEOUT = 800;

    private final int _beanTemperatureRegister;

    private final int _environmentalTemperatureRegister;

    private final int _gasRegister;

    /**
     * _minRegister and _maxRegister bound the block read per poll; registers between them are
     * fetched but unused.
     */
    private final int _minRegister;

    private final int _maxRegister;

    /**
     * Number of retries per Modbus transaction.
     */
    private static final int MODBUS_TCP_RETRIES = 1;

    private final TCPMasterConnection _connection;

    public TyphoonSource(MeasurementSourceFactory factory, InetAddress ipAddress, int beanTemperatureRegister,
            int environmentalTemperatureRegister, int gasRegister) {
        this(factory, ipAddress, 502, beanTemperatureRegister, environmentalTemperatureRegister, gasRegister);
    }

    public TyphoonSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port, int beanTemperatureRegister,
            int environmentalTemperatureRegister, int gasRegister) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        _connection.setTimeout(READ_TIMEOUT);
        _beanTemperatureRegister = beanTemperatureRegister;
        _environmentalTemperatureRegister = environmentalTemperatureRegister;
        _gasRegister = gasRegister;
        // Example: bean 4, environmental 6, gas 1 give min 1 and max 6. A poll then reads 6
        // registers and finds bean at offset 3, environmental at 5 and gas at 0. Equal register
        // numbers are allowed and yield the same value under two names.
        _minRegister = Math.min(_beanTemperatureRegister,
        		Math.min(_environmentalTemperatureRegister, _gasRegister));
        _maxRegister = Math.max(_beanTemperatureRegister,
        		Math.max(_environmentalTemperatureRegister, _gasRegister));
    }

    @Override
    public void open() {
        try {
            _log.info("Open connection to " + _connection.getAddress().toString());
            _connection.connect();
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

    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    /**
     * Tenths of a degree: 1875 becomes 187.5.
     */
    Double getTemperature(int value) {
        return value / 10.0;
    }
    
    /**
     * Synchronized, so polls from getValue and getValues never interleave transactions on the
     * shared connection.
     */
    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        try {
            final ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(MODBUS_TCP_RETRIES);
            
            // The count is max - min + 1, so the span includes both end registers.
            final ModbusRequest request = new ReadMultipleRegistersRequest(_minRegister, _maxRegister - _minRegister + 1);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            
            final ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
            final Map<String, Double> values = new LinkedHashMap<>();
            values.put("beanTemperature",
            		getTemperature(response.getRegisterValue(_beanTemperatureRegister - _minRegister)));
            values.put("environmentalTemperature",
            		getTemperature(response.getRegisterValue(_environmentalTemperatureRegister - _minRegister)));
            // Gas is the raw register value, not divided by 10.
            values.put("gas",
            		(double) response.getRegisterValue(_gasRegister - _minRegister));

            return values;
        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);
            // Only a dropped connection is closed and reported; a failed exchange on a live link
            // is simply retried on the next poll.
            if (!_connection.isConnected()) {
                _connection.close();
                fireStatusChanged();
            }
        }
        return Collections.emptyMap();
    }

    @Override
    public void close() throws IOException {
        _log.info("Close connection");
        _connection.close();
    }
}
