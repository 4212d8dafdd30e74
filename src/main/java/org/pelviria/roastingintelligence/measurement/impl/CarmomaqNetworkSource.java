/*
 * Reads and drives a roaster over Modbus TCP with j2mod. getValues reads five holding registers
 * from 43 and turns them into temperatures and percent values; setValue writes one of registers 45
 * to 47, the same registers read back as gas, drum speed and airflow. Reads and writes synchronize
 * on the instance and share one TCP connection; a read that fails on a dropped link closes it and
 * notifies listeners, and a write reopens it on demand. configure only records channel names for
 * getConfiguredChannels and does not change what is read.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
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

public class CarmomaqNetworkSource extends AbstractMeasurementSource implements MeasurementReaderWriter {
    private static final Log _log = LogFactory.getLog(CarmomaqNetworkSource.class);

    private static final int MODBUS_TCP_RETRIES = 1;
    private static final int UNIT_ID = 1;

    private static final int GAS_REGISTER = 45;
    private static final int DRUM_SPEED_REGISTER = 46;
    private static final int AIRFLOW_REGISTER = 47;

    private final TCPMasterConnection _connection;

    /**
     * Empty until configure runs; configure replaces it, and getConfiguredChannels returns this
     * set itself rather than a copy.
     */
    private Set<String> _channelNames = Collections.emptySet();

    public CarmomaqNetworkSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        // 502 is the standard Modbus TCP port.
        this(factory, ipAddress, 502);
    }

    public CarmomaqNetworkSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        // j2mod takes this timeout in milliseconds.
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
        _channelNames = new LinkedHashSet<>();
        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }

    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    Double getTemperature(int value) {
        // Registers hold tenths of a degree: 2053 becomes 205.3.
        return ((double) value) / 10D;
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        try {
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(MODBUS_TCP_RETRIES);

            // 0=Bean temperature
            // 1=Exhaust temperature
            // 2=Gas control
            // 3=Drum speed control
            // 4=Airflow control
            ModbusRequest request = new ReadMultipleRegistersRequest(43, 5);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            // Response index i is Modbus register 43 + i, so indices 2 to 4 are the same registers
            // setValue writes (45 to 47).
            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

            Map<String, Double> values = new LinkedHashMap<>();
            values.put("beanTemperature", getTemperature(response.getRegisterValue(0)));
            values.put("exhaustTemperature", getTemperature(response.getRegisterValue(1)));

            // Control values are published under both the measure and the control name so either
            // channel name finds them.
            Double gas = (double) response.getRegisterValue(2);
            values.put("gas", gas);
            values.put("gasControl", gas);

            Double drumSpeed = (double) response.getRegisterValue(3);
            values.put("drumSpeed", drumSpeed);
            values.put("drumSpeedControl", drumSpeed);

            Double airflow = (double) response.getRegisterValue(4);
            values.put("airflow", airflow);
            values.put("airflowControl", airflow);

            return values;
        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);
            // The link is only closed and reported when the failure left it disconnected; a failed
            // request on a live link just yields an empty map.
            if (!isReady()) {
                _connection.close();
                fireStatusChanged();
            }
            return Collections.emptyMap();
        }
    }

    @Override
    public synchronized void setValue(String field, Double value) {
        int register;
        switch (field) {
            case "gasControl":
                register = CarmomaqNetworkSource.GAS_REGISTER;
                break;
            case "airflowControl":
                register = CarmomaqNetworkSource.AIRFLOW_REGISTER;
                break;
            case "drumSpeedControl":
                register = CarmomaqNetworkSource.DRUM_SPEED_REGISTER;
                break;
            default:
                // Unknown fields fail before any connection attempt.
                throw new IllegalArgumentException("Field not supported!");
        }

        // A dropped link is reopened here, so writes work after getValues closed it; if
        // reconnecting fails the write is dropped with a log entry.
        if (!isReady()) {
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

            // Truncated, not rounded, and not clamped to getMinValue or getMaxValue: 55.9 writes
            // 55.
            int newValue = value.intValue();

            WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(register, new SimpleRegister(newValue));
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();

            // The response echoes the written value; a mismatch, like any other failure, is only
            // logged, so callers never see a failed write.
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
        // Unlike the failure path in getValues, close does not notify listeners.
        _connection.close();
    }

    @Override
    public Double getMinValue(String field) {
        // Bounds for the writable fields: 0 to 100 for gas, 0 to 120 for airflow and drum speed;
        // other names get null.
        switch (field) {
            case "gasControl":
                return 0D;
            case "airflowControl":
                return 0D;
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
                return 100D;
            case "airflowControl":
                return 120D;
            case "drumSpeedControl":
                return 120D;
            default:
                return null;
        }
    }

    @Override
    public Set<String> getConfiguredChannels() {
        return _channelNames;
    }
}
