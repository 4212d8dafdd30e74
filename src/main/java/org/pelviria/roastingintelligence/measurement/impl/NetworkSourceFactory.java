/*
 * Holds the single host parameter shared by network-based source factories and resolves it during
 * setup. getParameters offers the last host set, or the subclass's default address before any
 * setup. setup logs the parameters and each local interface's addresses, then resolves the host
 * into _inetAddress for subclasses to connect to. The factory reports zero channels and one type.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

/**
 * Base implementation of a network measurement source factory.
 */
public abstract class NetworkSourceFactory implements MeasurementSourceFactory {

    private static final Log _log = LogFactory.getLog(NetworkSourceFactory.class);

    private static final String PARAM_HOST = "host";

    private String _host;

    /**
     * Null until setup sees a host parameter; subclasses read it when creating sources.
     */
    protected InetAddress _inetAddress;

    public static void logAvailableInterfaces() throws SocketException {
        // Writes one log line per interface, listing each address as address/prefix-length,
        // separated by commas.
        for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            String ips = "";
            for (InterfaceAddress address : iface.getInterfaceAddresses()) {
                ips += ips.length() > 0 ? ", " : "";
                ips += address.getAddress().getHostAddress() + "/" + address.getNetworkPrefixLength();
            }
            _log.info(String.format("Available interface %s: %s", iface.getDisplayName(), ips));
        }
    }

    /**
     * Returns the IP address that is offered as default.
     *
     * @return An IPv4 address
     */
    protected abstract String getDefaultIpAddress();

    /**
     * {@inheritDoc}
     */
    @Override
    public int getChannelCount() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getTypes() {
        return new String[] { "Default" };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<SourceParameter> getParameters() {
        final Set<SourceParameter> parameters = new LinkedHashSet<>();
        parameters.add(new SourceParameter(PARAM_HOST, String.class, _host != null ? _host : getDefaultIpAddress()));
        return Collections.unmodifiableSet(parameters);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setup(final Set<SourceParameter> parameters) throws Exception {
        _log.info("Parameters: " + StringUtils.strip(parameters.toString(), "{}"));
        logAvailableInterfaces();
        for (final SourceParameter parameter : parameters) {
            // check parameter
            if (PARAM_HOST.equals(parameter.getName())) {
                final String host = parameter.getValue();
                // A blank or missing host is rejected before any lookup.
                if (host == null || host.trim().length() == 0) {
                    throw new IllegalArgumentException("Hostname/IP address required!");
                }
                // getByName accepts an IP literal or a host name, may perform a DNS lookup, and
                // throws UnknownHostException on failure. _host is updated only after it succeeds.
                _inetAddress = InetAddress.getByName(host);
                _host = host;
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
