/*
 * Polls temperature controllers over one Modbus serial line, reading one holding register per
 * controller for the channels that configure selected. The factory supplies the serial settings
 * and a map from channel name to ControllerUnit. open enables every unit and resets its retry
 * count, and getValues then reads each configured unit in turn. Units flagged to disable on error
 * drop out after repeated failures until the next open, and a poll that yields no value at all
 * closes the port.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class KapokSource extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(KapokSource.class);

    // The number of times to re-attempt communication with a remote Modbus
    // slave before giving up.
    private static final int MODBUS_SERIAL_RETRIES = 1;

    // The transaction delay in milliseconds.
    private static final int TRANS_DELAY = 50;

    // The read timeout in milliseconds
    private static final int READ_TIMEOUT = 500;

    // Register holding the temperature value (tenths of a degree)
    private static final int TEMPERATURE_REGISTER = 0x4700;

    // The serial port connection.
    private final SerialConnection _connection;

    /**
     * Units to poll, in the order of the channels passed to configure; only channels found in
     * _unitIds appear here.
     */
    private final List<KapokSourceFactory.ControllerUnit> _channels = new ArrayList<KapokSourceFactory.ControllerUnit>();
    private final Map<String, KapokSourceFactory.ControllerUnit> _unitIds;

    /**
     * Starts with a 500 ms read timeout, which configure may replace.
     */
    public KapokSource(MeasurementSourceFactory factory, SerialParameters parameters, Map<String, KapokSourceFactory.ControllerUnit> unitIds) {
        super(factory);
        _connection = new SerialConnection(parameters);
        _connection.setTimeout(READ_TIMEOUT);
        _unitIds = unitIds;
    }

    @Override
    public synchronized void open() {
        try {
            _log.info("Open port " + _connection.getDescriptivePortName());
            _connection.open();
            fireStatusChanged();
            // Reopening re-enables units that getValues had disabled and gives each its full retry
            // count again.
            for (KapokSourceFactory.ControllerUnit unit : _unitIds.values()){
                unit.setEnabled(true);
                unit.resetRetriesBeforeDisable();
            }
        }
        catch (Exception ex) {
            // On failure the port is closed again so isReady reports false.
            _connection.close();
            _log.error("Error opening serial Modbus RTU connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isOpen();
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
        _channels.clear();
        for (Channel channel : channels) {
            // Channels without a matching unit are ignored.
            KapokSourceFactory.ControllerUnit unit = _unitIds.get(channel.getName());
            if (unit != null) {
                _channels.add(unit);
            }
        }
        if (_channels.size() > 0) {
            // Splits a 900 ms budget across the units so one poll of all of them stays near that;
            // for example 3 units give 300 ms each. With no matching channel the timeout is left
            // as it was.
            _connection.setTimeout(900 / _channels.size());
        }
    }

    @Override
    public Double getValue(String channelName) {
        // Runs a full poll of every configured unit to return one value, and gives null if that
        // channel was not read.
        return getValues().get(channelName);
    }

    private Double getDoubleValue(int value) {
        // The register holds tenths of a degree, so 253 becomes 25.3.
        return ((double) value / 10.0);
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
           return Collections.emptyMap();
        }
        // One transaction is reused for all units; the unit ID set on each request selects the
        // controller.
        ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        transaction.setRetries(MODBUS_SERIAL_RETRIES);
        transaction.setTransDelayMS(TRANS_DELAY);
        ReadMultipleRegistersRequest req;
        ReadMultipleRegistersResponse res;
        Map<String, Double> temperatureValues = new LinkedHashMap<String, Double>();
        for (KapokSourceFactory.ControllerUnit unit : _channels) {
            // Units without disable-on-error are read whether or not they are enabled.
            if (unit.isDisableOnError() && !unit.isEnabled()) continue;
            try {
                req = new ReadMultipleRegistersRequest(TEMPERATURE_REGISTER, 1);
                req.setUnitID(unit.getUnitID());
                req.setHeadless();
                transaction.setRequest(req);
                transaction.execute();
                // A successful read restores the unit's full retry count, so only consecutive
                // failures lead to disabling.
                unit.resetRetriesBeforeDisable();
                res = (ReadMultipleRegistersResponse) transaction.getResponse();
                temperatureValues.put(unit.getName(), getDoubleValue(res.getRegisterValue(0)));
            }
            catch (Exception ex) {
                _log.error(String.format("Error processing Modbus request (unit %d)", unit.getUnitID()), ex);
                if (!_connection.isOpen()) fireStatusChanged();

                if (unit.isDisableOnError()) {
                    // Counting down to zero or below makes the unit disable itself through
                    // setRetriesBeforeDisable; with the default of 5, the fifth failure in a row
                    // disables it.
                    unit.setRetriesBeforeDisable(unit.getRetriesBeforeDisable() - 1);
                    if (!unit.isEnabled()) {
                        _log.info(String.format("Disabling unit %d", unit.getUnitID()), ex);
                    }
                }
            }
        }
        // When no unit answered, including when no unit is configured, the port is closed and
        // listeners are notified, so later calls return an empty map until open runs again.
        if (temperatureValues.isEmpty()) {
            IOUtils.closeQuietly(this);
            fireStatusChanged();
        }
        return temperatureValues;
    }

    @Override
    public void close() throws IOException {
        _log.info("Close port");
        _connection.close();
    }
}
