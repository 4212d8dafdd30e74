/*
 * Reads exhaust and inlet temperatures from a roaster controller over Modbus TCP at a fixed host
 * address and port 502. open connects and notifies listeners. Each getValues call issues one read
 * of three registers from address 3, then scales two of them and converts their units. After a
 * failed read the connection is closed and listeners notified only when it no longer reports
 * itself connected.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class DiedrichProtosXSource extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(DiedrichProtosXSource.class);
    private static final int UNIT_ID = 1;
    private static final String IP_ADDRESS = "192.168.251.200";

    private TCPMasterConnection _connection;

    public DiedrichProtosXSource(MeasurementSourceFactory factory) {
        super(factory);
        try {
            // A host that cannot be resolved is logged rather than thrown, so construction still
            // completes.
            _connection = new TCPMasterConnection(InetAddress.getByName(IP_ADDRESS));
            _connection.setPort(502);
            // Connection timeout in milliseconds.
            _connection.setTimeout(300);
        } catch (UnknownHostException e) {
            _log.error("Error configuring connection to Protos-X device", e);
        }
    }

    @Override
    public void open() {
        try {
            _log.info("Open connection to Protos-X device at " + _connection.getAddress().toString());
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
    public void close() throws IOException {
        _log.info("Close connection");
        // Does not fire a status change itself; getValues fires one after closing on error.
        _connection.close();
    }

    /**
     * The register layout is fixed, so channel configuration is ignored.
     */
    @Override
    public void configure(Collection<Channel> channels) {

    }

    /**
     * Divides the raw register by ten and passes the result through the unit library's conversion
     * between Fahrenheit and Celsius; a raw 2125 enters the conversion as 212.5.
     */
    Double getTemperature(int value) {
        return Unit.FAHRENHEIT.from(BigDecimal.valueOf(1.0 * value / 10), Unit.CELSIUS).doubleValue();
    }

    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        Map<String, Double> values = new LinkedHashMap<String, Double>();

        try {

            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            // Registers 3, 4 and 5; response index 0 is register 3 (exhaust) and index 2 is
            // register 5 (inlet), while register 4 is read but not used.
            ModbusRequest request = new ReadMultipleRegistersRequest(3, 3);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
            values.put("exhaustTemperature", getTemperature(response.getRegisterValue(0)));
            values.put("inletTemperature", getTemperature(response.getRegisterValue(2)));
        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);
            // The connection is dropped only when it reports itself disconnected; otherwise it is
            // kept, and the map filled up to the failure is returned.
            if (!isReady()) {
                IOUtils.closeQuietly(this);
                fireStatusChanged();
            }
        }
        return values;
    }
}
