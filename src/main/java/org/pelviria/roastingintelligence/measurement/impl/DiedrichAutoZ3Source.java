/*
 * Reads roaster temperatures, gas and airflow over Modbus TCP and writes the gas and airflow set
 * points back to the same device. Each getValues call sends one read of eight holding registers
 * starting at address 0. Three register pairs decode as floats, and two single registers give gas
 * and airflow, which are also reported under their control names. setValue writes one register and
 * checks the echoed value. Both methods are synchronized so reads and writes never interleave on
 * the shared connection, and a failed transaction closes the connection and opens it again before
 * returning.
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

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Diedrich data source for AutoZ3 devices
 */
public class DiedrichAutoZ3Source extends AbstractMeasurementSource implements MeasurementReaderWriter {
    private static final Log _log = LogFactory.getLog(DiedrichAutoZ3Source.class);
    /**
     * Retry count handed to each transaction; failures that outlast it reach the catch blocks,
     * which reconnect.
     */
    private static final int MODBUS_TCP_RETRIES = 1;
    private static final int UNIT_ID = 1;
    /**
     * Register addresses for gas and airflow; because the read in getValues starts at address 0,
     * they also serve as indexes into its response.
     */
    private static final int GAS_REGISTER = 6;
    private static final int AIRFLOW_REGISTER = 7;
    /**
     * Connection timeout in milliseconds, applied in the constructor.
     */
    private static final int READ_TIMEOUT = 800;

    private final TCPMasterConnection _connection;
    /**
     * Stays the immutable empty set until configure replaces it; getValues does not consult it and
     * always reports its fixed keys.
     */
    private Set<String> _channelNames = Collections.emptySet();

    public DiedrichAutoZ3Source(MeasurementSourceFactory factory, InetAddress ipAddress) {
        // Uses port 8010 when no port is given.
        this(factory, ipAddress, 8010);
    }

    public DiedrichAutoZ3Source(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        _connection.setTimeout(READ_TIMEOUT);
    }

    /* (non-Javadoc)
     * @see org.pelviria.roastingintelligence.measurement.MeasurementSource#open()
     */
    @Override
    public void open() {
        try {
            _log.info("Open connection to " + _connection.getAddress().getHostAddress());

            // A failure is only logged, so callers check isReady afterwards; listeners are
            // notified only after a successful connect.
            _connection.connect();
            fireStatusChanged();
        } catch (Exception ex) {
            _log.error("Error opening Modbus connection", ex);
        }

    }

    /* (non-Javadoc)
     * @see org.pelviria.roastingintelligence.measurement.MeasurementSource#isReady()
     */
    @Override
    public boolean isReady() {
        return _connection.isConnected();
    }

    /* (non-Javadoc)
     * @see org.pelviria.roastingintelligence.measurement.MeasurementSource#configure(java.util.Collection)
     */
    @Override
    public void configure(Collection<Channel> channels) {
        // Keeps the channel names in the order given; duplicate names collapse to one entry.
        _channelNames = new LinkedHashSet<String>();
        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }

    /* (non-Javadoc)
     * @see org.pelviria.roastingintelligence.measurement.MeasurementSource#getValue(java.lang.String)
     */
    @Override
    public Double getValue(String channelName) {
        // Runs a full register read for every call, so reading several channels this way costs one
        // transaction each.
        return getValues().get(channelName);
    }

    /**
     * Joins two consecutive 16-bit registers into an IEEE 754 float, with the register at i as the
     * low word and i + 1 as the high word; for example low 0x0000 and high 0x42C8 give bits
     * 0x42C80000, which is 100.0.
     */
    private double getDoubleWord(ReadMultipleRegistersResponse response, int i) {
        int lower = response.getRegisterValue(i);
        int higher = response.getRegisterValue(i + 1);

        return Float.intBitsToFloat((higher << 16) | (lower));
    }

    /* (non-Javadoc)
     * @see org.pelviria.roastingintelligence.measurement.MeasurementSource#getValues()
     */
    @Override
    public synchronized Map<String, Double> getValues() {
        // Without a live connection no request is attempted and the caller gets an empty immutable
        // map.
        if (!isReady()) {
            return Collections.emptyMap();
        }

        Map<String, Double> values = new LinkedHashMap<String, Double>();

        try {

            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(MODBUS_TCP_RETRIES);
            // Eight registers from address 0: pairs 0-1, 2-3 and 4-5 hold the three temperatures,
            // 6 holds gas and 7 airflow.
            ModbusRequest request = new ReadMultipleRegistersRequest(0, 8);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
            values.put("beanTemperature", getDoubleWord(response, 0));
            values.put("inletTemperature", getDoubleWord(response, 2));
            values.put("exhaustTemperature", getDoubleWord(response, 4));
            // The register is taken as a plain integer, so a gas register of 45 reports 45.0 under
            // both gas and gasControl.
            Double gas = (double) response.getRegisterValue(GAS_REGISTER);
            values.put("gas", gas);
            values.put("gasControl", gas);
            Double airflow = (double) response.getRegisterValue(AIRFLOW_REGISTER);
            values.put("airflow", airflow);
            values.put("airflowControl", airflow);
        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);
            // Drops the broken connection and reconnects so the next call can succeed; the map
            // returned here holds only entries put before the failure.
            IOUtils.closeQuietly(this);
            open();
        }
        return values;
    }

    @Override
    public synchronized void setValue(String field, Double value) {
        // Only the two control fields are writable; any other field name is rejected with
        // IllegalArgumentException at the end.
        if ("gasControl".equals(field) || "airflowControl".equals(field)) {
            if (!isReady()) {
                open();
                // open swallows its own errors, so readiness is checked again to decide whether to
                // give up.
                if (!isReady()) {
                    _log.error(String.format("Failed to write %s value because connecting failed", field));
                    return;
                }
            }

            try {
                _log.info(String.format("Write %s value: %f", field, value));
                ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
                transaction.setRetries(MODBUS_TCP_RETRIES);
                // Truncates toward zero, so 42.9 is written as 42; the 0 to 100 bounds from
                // getMinValue and getMaxValue are not checked here.
                int newValue = value.intValue();
                int writeRegister = "gasControl".equals(field) ? GAS_REGISTER : AIRFLOW_REGISTER;
                WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(writeRegister,
                        new SimpleRegister(newValue));
                request.setUnitID(UNIT_ID);
                transaction.setRequest(request);
                transaction.execute();
                WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();

                // The response echoes the written register value; a mismatch becomes an
                // IOException so it takes the same log-and-reconnect path as transport errors, and
                // callers never see it.
                if (response.getRegisterValue() != newValue) {
                    throw new IOException(String.format("Error writing %s value", field));
                }
            } catch (Exception ex) {
                _log.error("Error writing to PLC", ex);
                IOUtils.closeQuietly(this);
                open();
            }
        } else {
            throw new IllegalArgumentException("Field not supported!");
        }
    }

    /* (non-Javadoc)
     * @see org.pelviria.roastingintelligence.measurement.MeasurementSource#close()
     */
    @Override
    public void close() throws IOException {
        _log.info("Close connection");
        _connection.close();
        // Also fires when getValues or setValue close the source through closeQuietly after an
        // error.
        fireStatusChanged();
    }

    @Override
    public Double getMinValue(String field) {
        // Both control fields share the range 0 to 100; other fields have no declared minimum or
        // maximum and get null.
        return "gasControl".equals(field) || "airflowControl".equals(field) ? 0d : null;
    }

    @Override
    public Double getMaxValue(String field) {
        return "gasControl".equals(field) || "airflowControl".equals(field) ? 100d : null;
    }

    @Override
    public Set<String> getConfiguredChannels() {

        // Returns the stored set itself, not a copy.
        return _channelNames;
    }
}
