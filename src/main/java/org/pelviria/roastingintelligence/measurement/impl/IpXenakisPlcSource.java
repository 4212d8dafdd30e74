/*
 * Reads and writes a PLC over Modbus TCP, addressing unit id 15 on every request. `getValues`
 * first reads three input registers holding temperatures in tenths of a degree. It then reads one
 * window of holding registers from 30 to 50 and takes airflow, drum speed and gas from addresses
 * 30, 40 and 50. Each of those three values is reported both as a measurement and as its matching
 * setpoint channel, because the PLC has one register for each. `setValue` writes a single register
 * and checks the echoed value. `getValues` and `setValue` are synchronized, so only one
 * transaction uses the shared connection at a time.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class IpXenakisPlcSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

    private final static Log _log = LogFactory.getLog(IpXenakisPlcSource.class);

    /**
     * Retry count applied to every transaction.
     */
    private static final int MODBUS_TCP_RETRIES = 1;

    private static final int UNIT_ID = 15;

    /**
     * Holding register addresses. The read window in `getValues` spans from this one to
     * `GAS_REGISTER`, which is 21 registers.
     */
    private static final int AIRFLOW_REGISTER = 30;
    private static final int DRUM_SPEED_REGISTER = 40;
    private static final int GAS_REGISTER = 50;

    private final TCPMasterConnection _connection;

    /**
     * Empty until `configure` runs. The names are stored as given and not checked against what
     * `getValues` returns.
     */
    private Set<String> _channelNames = Collections.emptySet();

    public IpXenakisPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        this(factory, ipAddress, 502);
    }

    public IpXenakisPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        try {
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
        // A fresh `LinkedHashSet` keeps the input order and collapses duplicate names.
        _channelNames = new LinkedHashSet<>();

        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }

    @Override
    public Double getValue(String channelName) {
        // Each call performs both Modbus reads to return a single entry.
        return getValues().get(channelName);
    }

    private double getTemperature(ReadInputRegistersResponse response, int address) {
        // Raw values are tenths of a degree, so a raw 1853 gives 185.3.
        return Double.valueOf(response.getRegisterValue(address)) / 10d;
    }

    private double getPercent(ReadMultipleRegistersResponse response, int address) {
        // The raw register value is used unscaled, matching the 0 to 100 bounds.
        return Double.valueOf(response.getRegisterValue(address));
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        try {
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(MODBUS_TCP_RETRIES);
            // Input registers 2, 3 and 4 hold bean, exhaust and burner temperatures, in that
            // order.
            ModbusRequest request = new ReadInputRegistersRequest(2, 3);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
            Map<String, Double> values = new LinkedHashMap<>();
            values.put("beanTemperature", getTemperature(response, 0));
            values.put("exhaustTemperature", getTemperature(response, 1));
            values.put("burnerTemperature", getTemperature(response, 2));

            // Register 30 lands at offset 0, register 40 at offset 10 and register 50 at offset 20
            // of the response.
            request = new ReadMultipleRegistersRequest(AIRFLOW_REGISTER, 21);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            ReadMultipleRegistersResponse response2 = (ReadMultipleRegistersResponse) transaction.getResponse();

            Double airflow = getPercent(response2, 0);
            values.put("airflow", airflow);
            // The setpoint channel mirrors the measured register, because both share one address.
            values.put("airflowControl", airflow);

            Double drumSpeed = getPercent(response2, 10);
            values.put("drumSpeed", drumSpeed);
            values.put("drumSpeedControl", drumSpeed);

            Double gas = getPercent(response2, 20);
            values.put("gas", gas);
            values.put("gasControl", gas);

            return values;
        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);
            // After closing, `isReady` is false, so later reads return empty until `open` or
            // `setValue` reconnects.
            _connection.close();
            fireStatusChanged();
            return Collections.emptyMap();
        }
    }

    @Override
    public synchronized void setValue(String field, Double value) {
        // This check sits outside the try block, so an unsupported field throws to the caller
        // before any connection attempt.
        if (!"gasControl".equals(field) && !"airflowControl".equals(field) && !"drumSpeedControl".equals(field)) {
            throw new IllegalArgumentException("Field not supported: " + field);
        }
        if (!isReady()) { // If not activated, connect immediately.
            open();
            if (!isReady()) {
                _log.error(String.format("Failed to write %s value because connecting failed", field));
                return;
            }
        }
        try {
            _log.debug(String.format("Write %s value: %f", field, value));
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(MODBUS_TCP_RETRIES);

            // Truncates toward zero, so 42.9 is written as 42.
            int newValue = value.intValue();

            // The field was validated above, so one of the cases below always assigns the
            // register.
            int writeRegister = GAS_REGISTER;
            switch (field) {
                case "gasControl":
                    writeRegister = GAS_REGISTER;
                    break;
                case "airflowControl":
                    writeRegister = AIRFLOW_REGISTER;
                    break;
                case "drumSpeedControl":
                    writeRegister = DRUM_SPEED_REGISTER;
                    break;
            }

            WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(writeRegister, new SimpleRegister(newValue));
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
            // The mismatch exception is caught below and only logged, so the caller never learns
            // that the write failed.
            if (response.getRegisterValue() != newValue) {
                throw new IOException(String.format("Error writing %s value", field));
            }
        } catch (Exception ex) {
            _log.error("Error writing to PLC", ex);
        }
    }

    @Override
    public void close() throws IOException {
        _log.info("Close connection");
        _connection.close();
    }

    @Override
    public Double getMinValue(String field) {
        // All three writable channels share a range of 0 to 100. Every other name gets null.
        switch (field) {
            case "gasControl":
            case "airflowControl":
            case "drumSpeedControl":
                return 0D;
            default:
                return null;
        }
    }

    @Override
    public Double getMaxValue(String field) {
        switch (field) {
            case "gasControl":
            case "airflowControl":
            case "drumSpeedControl":
                return 100D;
            default:
                return null;
        }
    }

    @Override
    public Set<String> getConfiguredChannels() {
        // Returns the set built by `configure` itself, not a copy.
        return _channelNames;
    }
}
