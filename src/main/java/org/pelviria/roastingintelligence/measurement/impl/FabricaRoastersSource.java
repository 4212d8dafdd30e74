/*
 * Polls two temperature controllers sharing one serial Modbus line, each answering under its own
 * unit id: 1 for bean temperature and 2 for exhaust temperature. configure keeps only the channels
 * matching those names. getValues reads holding register 4096 from each kept channel's unit in
 * turn through one transaction and divides by ten. A read error skips that channel while the port
 * stays open; if the port has closed, the source closes, notifies listeners and returns nothing.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class FabricaRoastersSource extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(FabricaRoastersSource.class);
    private static final int MODBUS_SERIAL_RETRIES = 1;
    /**
     * Delay in milliseconds between transactions, giving the bus a pause between requests.
     */
    private static final int TRANS_DELAY = 50;
    private static final int TEMPERATURE_REGISTER = 4096;
    private final SerialConnection _connection;
    private final Collection<Channel> _channels = new ArrayList<Channel>();
    /**
     * Maps channel names to Modbus unit ids and also defines which channel names configure
     * accepts.
     */
    private final Map<String, Integer> _unitIds = new HashMap<String, Integer>();

    public FabricaRoastersSource(MeasurementSourceFactory factory,
                                 SerialParameters parameters) {
        super(factory);
        _connection = new SerialConnection(parameters);
        _unitIds.put("beanTemperature", 1);
        _unitIds.put("exhaustTemperature", 2);
    }

    /* (non-Javadoc)
     * @see org.pelviria.roastingintelligence.measurement.MeasurementSource#open()
     */
    @Override
    public void open() {
        try {
            _log.info("Open port " + _connection.getDescriptivePortName());
            _connection.open();
            // Read timeout of 300 milliseconds, applied once the port is open.
            _connection.setTimeout(300);
            fireStatusChanged();
        } catch (Exception ex) {
            // Closing on failure leaves isReady false until a later open succeeds.
            _connection.close();
            _log.error("Error opening serial Modbus RTU connection", ex);
        }

    }

    /* (non-Javadoc)
     * @see org.pelviria.roastingintelligence.measurement.MeasurementSource#isReady()
     */
    @Override
    public boolean isReady() {
        return _connection.isOpen();
    }

    /* (non-Javadoc)
     * @see org.pelviria.roastingintelligence.measurement.MeasurementSource#configure(java.util.Collection)
     */
    @Override
    public synchronized void configure(Collection<Channel> channels) {
        // Replaces the previous selection and keeps a clone of each channel whose name has a unit
        // id, dropping the rest; their order sets the polling order and the order of the returned
        // map.
        _channels.clear();
        for (Channel channel : channels) {
            if (_unitIds.containsKey(channel.getName())) {
                _channels.add(channel.clone());
            }
        }
    }

    /* (non-Javadoc)
     * @see org.pelviria.roastingintelligence.measurement.MeasurementSource#getValue(java.lang.String)
     */
    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    /**
     * The register holds tenths, so 2154 becomes 215.4.
     */
    private Double getDoubleValue(int value) {
        return value / 10.0;
    }

    /* (non-Javadoc)
     * @see org.pelviria.roastingintelligence.measurement.MeasurementSource#getValues()
     */
    @Override
    public synchronized Map<String, Double> getValues() {
        // A closed port gives an empty immutable map; an open port before configure gives an empty
        // map too, since no channels are kept.
        if (!isReady()) {
            return Collections.emptyMap();
        }

        ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        transaction.setRetries(MODBUS_SERIAL_RETRIES);
        transaction.setTransDelayMS(TRANS_DELAY);

        Map<String, Double> temperatureValues = new LinkedHashMap<String, Double>();
        for (Channel channel : _channels) {
            try {
                ModbusRequest request = new ReadMultipleRegistersRequest(TEMPERATURE_REGISTER, 1);
                request.setUnitID(_unitIds.get(channel.getName()));
                // Marks the request headless, the serial framing without the TCP header.
                request.setHeadless();
                transaction.setRequest(request);
                transaction.execute();
                ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
                temperatureValues.put(channel.getName(), getDoubleValue(response.getRegisterValue(0)));
            } catch (Exception ex) {
                _log.error(String.format("Error processing Modbus request (unit %d)", _unitIds.get(channel.getName())), ex);
                // While the port is still open the failing channel is left out and polling moves
                // on; a closed port ends the poll and discards readings already taken.
                if (!_connection.isOpen()) {
                    IOUtils.closeQuietly(this);
                    fireStatusChanged();
                    return Collections.emptyMap();
                }
            }
        }
        return temperatureValues;
    }

    /* (non-Javadoc)
     * @see org.pelviria.roastingintelligence.measurement.MeasurementSource#close()
     */
    @Override
    public void close() throws IOException {
        _log.info("Close port");
        _connection.close();

    }
}
