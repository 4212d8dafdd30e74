/*
 * Modbus UDP transport for the generic poller. The constructor picks a local address on the same
 * subnet as the device and logs it, then sets up a UDP master connection to the device address and
 * port. Readiness follows the connection state, and open and close notify status listeners. Each
 * poll gets a fresh UDP transaction.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusUDPTransaction;
import com.ghgande.j2mod.modbus.net.UDPMasterConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.util.NetworkUtil;

public class GenericModbusUdpSource extends GenericModbusSource {

    private final Log _log = LogFactory.getLog(GenericModbusUdpSource.class);

    private final UDPMasterConnection _connection;

    public GenericModbusUdpSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port, Set<GenericModbusSource.ModbusConfig> targets, boolean bigEndian) throws UnknownHostException {
        super(factory, targets, bigEndian);
        // Fallback used when no interface matches. Its lookup can fail, which is why the
        // constructor declares UnknownHostException.
        InetAddress localAddress = InetAddress.getLocalHost();
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InterfaceAddress ifaceAddress : iface.getInterfaceAddresses()) {
                    // A zero prefix length would make every address look local, so such entries
                    // are skipped.
                    if (ifaceAddress.getNetworkPrefixLength() == 0) continue;
                    byte[] ifaceSubnetMask = NetworkUtil.getSubnetMask(ifaceAddress.getAddress().getAddress(), ifaceAddress.getNetworkPrefixLength());
                    byte[] subnetMask = NetworkUtil.getSubnetMask(ipAddress.getAddress(), ifaceAddress.getNetworkPrefixLength());
                    // Both addresses are masked with the interface's prefix length, and equal
                    // results put the device on that interface's subnet. The break leaves only the
                    // inner loop, so a match on a later interface replaces an earlier one.
                    if (Arrays.equals(ifaceSubnetMask, subnetMask)) {
                        localAddress = ifaceAddress.getAddress();
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // An error while enumerating interfaces keeps whatever address was chosen so far.
            _log.error("Error determining local address", ex);
        }
        _log.info("Using local address " + localAddress);
        _connection = new UDPMasterConnection(ipAddress);
        _connection.setPort(port);
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        try {
            _connection.connect();
            // Listeners fire only after a successful connect; a failure leaves the source not
            // ready.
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
        fireStatusChanged();
    }

    @Override
    protected ModbusUDPTransaction createModbusTransaction() {
        return new ModbusUDPTransaction(_connection);
    }

}
