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
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Implements a custom Modbus source that retrieves bean temperature and
 * exhaust temperature values.
 */
public class NordicCoffeeSource extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(NordicCoffeeSource.class);

    private static final int TEMPERATURE_REGISTER = 18176;

    private static final int BEAN_TEMPERATURE_UNIT_ID = 5;
    private static final int EXHAUST_TEMPERATURE_UNIT_ID = 6;

    /**
     * Passed to every transaction created in getValues().
     */
    private static final int RETRIES = 2;

    private final TCPMasterConnection _connection;
    private final Set<String> _channelNames = new LinkedHashSet<>();
    private final Map<String, Integer> _temperatureUnitIds = new LinkedHashMap<>();
    /**
     * _temperatureUnitIds holds every known channel. _configuredTemperatureUnitIds holds only the
     * channels polled, and configure() rebuilds it.
     */
    private final Map<String, Integer> _configuredTemperatureUnitIds = new LinkedHashMap<>();

    /**
     * Creates a Modbus source that retrieves bean temperature and exhaust
     * temperature values using Modbus TCP with default port 502.
     *
     * @param address The address of the Modbus (slave) device to connect to.
     */
    public NordicCoffeeSource(final MeasurementSourceFactory factory, final InetAddress address) {
        this(factory, address, 502);
    }

    /**
     * Creates a Modbus source that retrieves bean temperature and exhaust
     * temperature values using Modbus TCP.
     *
     * @param address The address of the Modbus (slave) device to connect to.
     * @param port The port of the Modbus (slave) device to connect to.
     */
    public NordicCoffeeSource(final MeasurementSourceFactory factory, final InetAddress address, final int port) {
        super(factory);
        _connection = new TCPMasterConnection(address);

        // use the specified port for the connection
        _connection.setPort(port);
        // The timeout is set before connecting, so it also governs the connect in open().
        _connection.setTimeout(300);

        _temperatureUnitIds.put("beanTemperature", BEAN_TEMPERATURE_UNIT_ID);
        _temperatureUnitIds.put("exhaustTemperature", EXHAUST_TEMPERATURE_UNIT_ID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void open() {
        try {
            _connection.connect();
            fireStatusChanged();
        } catch (final Exception ex) {
            _log.error("Error opening Modbus connection", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReady() {
        return _connection.isConnected();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void configure(final Collection<Channel> channels) {
        // Both sets are rebuilt from scratch. Until configure() runs, the poll map is empty and
        // getValues() returns an empty map.
        _channelNames.clear();
        _configuredTemperatureUnitIds.clear();

        // ensure that IDs will be fetched for bean temperature
        _configuredTemperatureUnitIds.put("beanTemperature", BEAN_TEMPERATURE_UNIT_ID);

        for (final Channel channel : channels) {
            _channelNames.add(channel.getName());

            // check whether there is an ID for the channel
            if (_temperatureUnitIds.containsKey(channel.getName())) {
                // Channels without a known unit ID are recorded by name but never polled.
                _configuredTemperatureUnitIds.put(channel.getName(), _temperatureUnitIds.get(channel.getName()));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Double getValue(final String channelName) {
        return getValues().get(channelName);
    }

    /**
     * The register holds tenths of a degree. For example, a raw value of 253 becomes 25.3.
     */
    Double getTemperature(int rawTemperature) {
        return (rawTemperature / 10.0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        final Map<String, Double> values = new LinkedHashMap<>();
        final ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
        transaction.setRetries(RETRIES);

        // Every channel reads the same single register and differs only by unit ID.
        for (final Map.Entry<String, Integer> channelUnitId : _configuredTemperatureUnitIds.entrySet()) {
            try {
                final ModbusRequest request = new ReadMultipleRegistersRequest(TEMPERATURE_REGISTER, 1);
                request.setUnitID(channelUnitId.getValue());

                // set request and execute it
                transaction.setRequest(request);
                transaction.execute();

                // get response
                final ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
                values.put(channelUnitId.getKey(), getTemperature(response.getRegisterValue(0)));
            } catch (Exception ex) {
                _log.error("Error processing Modbus request for " + channelUnitId.getKey(), ex);
                // On failure the connection is closed, listeners are told, and a reconnect is
                // tried at once. The values read before the failure are still returned.
                IOUtils.closeQuietly(this);
                fireStatusChanged();
                open();
                return values;
            }
        }

        return values;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        _log.info("Close connection");
        _connection.close();
    }

}
