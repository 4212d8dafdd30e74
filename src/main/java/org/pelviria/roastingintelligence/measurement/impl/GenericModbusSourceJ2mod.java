/*
 * Polls a list of Modbus register targets and turns each reading into a named double. Subclasses
 * supply the connection through isReady and createModbusTransaction. getValues builds one
 * transaction and then handles each target in turn. For each target it sets a read request,
 * executes it, and decodes the returned registers with the target's storage format and the shared
 * byte order. A failed target is logged and skipped unless the connection has dropped, in which
 * case the loop stops; any other error closes the source.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.procimg.InputRegister;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public abstract class GenericModbusSourceJ2mod extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(GenericModbusSourceJ2mod.class);

    /**
     * Targets are read in iteration order on every poll, and the collection is held by reference
     * rather than copied.
     */
    private final Collection<GenericModbusSource.ModbusConfig> _targets;
    /**
     * Byte order passed to every storage extract call.
     */
    private final boolean _bigEndian;

    public GenericModbusSourceJ2mod(MeasurementSourceFactory factory, Collection<GenericModbusSource.ModbusConfig> targets, boolean bigEndian) {
        super(factory);
        _targets = targets;
        _bigEndian = bigEndian;
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // nothing to configure
    }

    /**
     * Copies the raw register words into an int array. The storage format then combines them into
     * one int using the byte order, and decodes that int into the final double.
     */
    private double getDoubleValue(InputRegister[] registers, GenericModbusSource.ModbusConfig target) {
        int[] registerValues = new int[registers.length];
        for (int i = 0; i < registerValues.length; i++) {
            registerValues[i] = registers[i].getValue();
        }
        int value = target.getStorage().extract(registerValues, _bigEndian);
        return target.getStorage().decode(value);
    }

    private double getDoubleValue(ReadInputRegistersResponse response, GenericModbusSource.ModbusConfig target) {
        return getDoubleValue(response.getRegisters(), target);
    }

    private double getDoubleValue(ReadMultipleRegistersResponse response, GenericModbusSource.ModbusConfig target) {
        return getDoubleValue(response.getRegisters(), target);
    }

    /**
     * Each call polls every target and then picks out one entry, so reading several channels this
     * way repeats all the Modbus requests. The result is null for an unknown name or when the
     * source is not ready.
     */
    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    /**
     * Called once per getValues call; that one transaction is reused for all targets by swapping
     * its request.
     */
    protected abstract ModbusTransaction createModbusTransaction();

    @Override
    public Map<String, Double> getValues() {
        // When not connected, no requests are sent and the result is empty.
        if (!isReady()) return Collections.emptyMap();
        try {
            ModbusTransaction transaction = createModbusTransaction();
            // LinkedHashMap keeps the results in target order.
            Map<String, Double> temperatureValues = new LinkedHashMap<String, Double>();
            // The request asks for as many consecutive registers, starting at the target register,
            // as its storage format reports it needs.
            for (GenericModbusSource.ModbusConfig target: _targets) {
                //Read input register (read-only) OR read holding register (read-write)
                ModbusRequest req = target.getFunction() == 4 ? new ReadInputRegistersRequest(target.getRegister(), target.getStorage().getRegisterCount())
                        : new ReadMultipleRegistersRequest(target.getRegister(), target.getStorage().getRegisterCount());
                req.setUnitID(target.getUnitId());

                transaction.setRequest(req);

                try {
                    transaction.execute();
                    // Function code 4 reads input registers, and every other code was sent as a
                    // holding-register read. The response cast must therefore follow the same
                    // branch as the request.
                    if (target.getFunction() == 4) {
                        ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
                        temperatureValues.put(target.getName(), getDoubleValue(response, target));
                    } else {
                        ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
                        temperatureValues.put(target.getName(), getDoubleValue(response, target));
                    }
                } catch (ModbusException ex) {
                    _log.error("Error executing Modbus transaction for " + target.getName() + ": " + ex);
                    // If the error left the connection down, listeners are told once and the
                    // remaining targets are skipped. Values already read are still returned.
                    if (!isReady()) {
                        fireStatusChanged();
                        break;
                    }
                }
            }
            return temperatureValues;
        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);
            // Any other failure, such as a bad response cast or a decode error, closes this source
            // quietly, and the method falls through to return an empty map.
            IOUtils.closeQuietly(this);
        }
        return Collections.emptyMap();
    }

}
