/*
 * Modbus TCP transport for the generic poller. It holds one TCP master connection to the
 * configured address and port, and reports readiness from that connection's state. Each poll gets
 * a fresh TCP transaction over the same connection. open must succeed before getValues reads
 * anything.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

public class GenericModbusTcpSource extends GenericModbusSourceJ2mod {

    private static final Log _log = LogFactory.getLog(GenericModbusTcpSource.class);

    private final TCPMasterConnection _connection;

    public GenericModbusTcpSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port, Set<GenericModbusSource.ModbusConfig> targets, boolean bigEndian) throws UnknownHostException {
        super(factory, targets, bigEndian);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        // The timeout of 300 applies to requests on this connection.
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        try {
            _connection.connect();
            // Listeners fire only after a successful connect; a failure is only logged, and the
            // source stays not ready.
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
        _connection.close();
        // Listeners are notified after the close, so they see isReady as false.
        fireStatusChanged();
    }

    @Override
    protected ModbusTransaction createModbusTransaction() {
        return new ModbusTCPTransaction(_connection);
    }

}
