/*
 * Polls a roaster's process values over Modbus RTU on one serial line. The constructor turns the
 * chosen machine version into a fixed list of read targets. Each target pairs a channel name with
 * a slave unit id, a register and a Storage format. A version leaves unused slave/register pairs
 * null, and those get no target. open() must run before getValues(), which reads every target in
 * order through one serial transaction and decodes the registers into a name-to-value map. Any
 * read failure closes the connection and yields an empty map.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Storage;

public class MillCitySource extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(MillCitySource.class);

    /**
     * Function code 3 is the standard Modbus "read holding registers" request, which matches the
     * ReadMultipleRegistersRequest used when polling.
     */
    private static final int MODBUS_FUNCTION = 0x03;

    private final SerialConnection _connection;
    /**
     * Insertion order is kept, so values come back in the order the constructor adds targets:
     * bean, exhaust, gas, inlet, drum speed, environment, airflow.
     */
    private final Collection<GenericModbusSource.ModbusConfig> _targets = new LinkedHashSet<>();

    // slave/register
    private Integer _beanTemperatureSlave;
    private Integer _beanTemperatureRegister;
    private Integer _exhaustTemperatureSlave;
    private Integer _exhaustTemperatureRegister;
    private Integer _gasSlave;
    private Integer _gasRegister;
    private Integer _incomingAirSlave;
    private Integer _incomingAirRegister;
    private Integer _drumSpeedSlave;
    private Integer _drumSpeedRegister;
    private Integer _enviromentTemperatureSlave;
    private Integer _enviromentTemperatureRegister;
    private Integer _airflowSlave;
    private Integer _airflowRegister;

    /**
     * Creates a new Modbus source.
     *
     **/
    public MillCitySource(final MillCitySourceFactory factory, final SerialParameters parameters, MillCitySourceFactory.MillCityVersion millCityVersion) {
        super(factory);
        _connection = new SerialConnection(parameters);

        // Only the pairs a version sets become targets. For example, VERSION2A sets gas, airflow
        // and drum speed, which gives three targets, while VERSION3 and VERSION4 each give six.
        // VERSION1 has no case here and falls to the default, so this source cannot be built for
        // it.
        switch(millCityVersion){
            case VERSION2A:
                _gasSlave = 1;
                _gasRegister = 0;
                _airflowSlave = 6;
                _airflowRegister = 4099;
                _drumSpeedSlave = 5;
                _drumSpeedRegister = 4099;
                break;
            case VERSION2B:
                _gasSlave = 1;
                _gasRegister = 0;
                _airflowSlave = 6;
                _airflowRegister = 8451;
                _drumSpeedSlave = 5;
                _drumSpeedRegister = 8451;
                break;
            case VERSION3:
                _enviromentTemperatureSlave = 5;
                _enviromentTemperatureRegister = 18176;
                _exhaustTemperatureSlave = 2;
                _exhaustTemperatureRegister = 4097;
                _incomingAirSlave = 2;
                _incomingAirRegister = 4096;
                _gasSlave = 2;
                _gasRegister = 4098;
                _airflowSlave = 3;
                _airflowRegister = 8451;
                _drumSpeedSlave = 4;
                _drumSpeedRegister = 8451;
                break;
            case VERSION4:
                _beanTemperatureSlave = 1;
                _beanTemperatureRegister = 4098;
                _exhaustTemperatureSlave = 1;
                _exhaustTemperatureRegister = 4096;
                _incomingAirSlave = 1;
                _incomingAirRegister = 4099;
                _gasSlave = 1;
                _gasRegister = 4100;
                _airflowSlave = 1;
                _airflowRegister = 4102;
                _drumSpeedSlave = 1;
                _drumSpeedRegister = 4101;
                break;
            default:
                throw new IllegalArgumentException("Invalid Mill city version");
        }

        // A target is built only when both its slave and its register are set. Each block adds one
        // target with function 3 and its own Storage, which fixes how that target's registers are
        // decoded.
        if(_beanTemperatureSlave !=null && _beanTemperatureRegister != null) {
            final GenericModbusSource.ModbusConfig modbusConfig = new GenericModbusSource.ModbusConfig("beanTemperature", _beanTemperatureRegister);
            modbusConfig.setUnitId(_beanTemperatureSlave);
            modbusConfig.setFunction(MODBUS_FUNCTION);
            modbusConfig.setStorage(Storage.DECIMAL1_16);
            _targets.add(modbusConfig);
        }

        if(_exhaustTemperatureSlave !=null && _exhaustTemperatureRegister != null) {
            final GenericModbusSource.ModbusConfig modbusConfig = new GenericModbusSource.ModbusConfig("exhaustTemperature", _exhaustTemperatureRegister);
            modbusConfig.setUnitId(_exhaustTemperatureSlave);
            modbusConfig.setFunction(MODBUS_FUNCTION);
            modbusConfig.setStorage(Storage.DECIMAL1_16);
            _targets.add(modbusConfig);
        }

        if(_gasSlave !=null && _gasRegister != null) {
            final GenericModbusSource.ModbusConfig modbusConfig = new GenericModbusSource.ModbusConfig("gas", _gasRegister);
            modbusConfig.setUnitId(_gasSlave);
            modbusConfig.setFunction(MODBUS_FUNCTION);
            modbusConfig.setStorage(Storage.DECIMAL3_16);
            _targets.add(modbusConfig);
        }

        if(_incomingAirRegister != null && _incomingAirSlave != null) {
            // The incoming-air pair is published under the channel name "inletTemperature", the
            // key getValues uses and the factory's getUnit expects.
            final GenericModbusSource.ModbusConfig modbusConfig = new GenericModbusSource.ModbusConfig("inletTemperature", _incomingAirRegister);
            modbusConfig.setUnitId(_incomingAirSlave);
            modbusConfig.setFunction(MODBUS_FUNCTION);
            modbusConfig.setStorage(Storage.DECIMAL1_16);
            _targets.add(modbusConfig);
        }

        if(_drumSpeedRegister != null && _drumSpeedSlave != null) {
            final GenericModbusSource.ModbusConfig modbusConfig = new GenericModbusSource.ModbusConfig("drumSpeed", _drumSpeedRegister);
            modbusConfig.setUnitId(_drumSpeedSlave);
            modbusConfig.setFunction(MODBUS_FUNCTION);
            modbusConfig.setStorage(Storage.DECIMAL2_16);
            _targets.add(modbusConfig);
        }

        if(_enviromentTemperatureRegister != null && _enviromentTemperatureSlave != null) {
            final GenericModbusSource.ModbusConfig modbusConfig = new GenericModbusSource.ModbusConfig("environmentalTemperature", _enviromentTemperatureRegister);
            modbusConfig.setUnitId(_enviromentTemperatureSlave);
            modbusConfig.setFunction(MODBUS_FUNCTION);
            modbusConfig.setStorage(Storage.DECIMAL1_16);
            _targets.add(modbusConfig);
        }

        if(_airflowRegister != null && _airflowSlave != null) {
            final GenericModbusSource.ModbusConfig modbusConfig = new GenericModbusSource.ModbusConfig("airflow", _airflowRegister);
            modbusConfig.setUnitId(_airflowSlave);
            modbusConfig.setFunction(MODBUS_FUNCTION);
            modbusConfig.setStorage(Storage.DECIMAL2_16);
            _targets.add(modbusConfig);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void open() {
        // Failures are only logged, so callers learn of them only through isReady().
        try {
            _connection.open();
            _connection.setTimeout(300);
            // Listeners are notified only after a successful open.
            fireStatusChanged();
        } catch (final Exception ex) {
            _log.error("Error opening serial Modbus connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        // getValues checks this before every poll.
        return _connection.isOpen();
    }

    /**
     * Configuring does nothing as it is already configured via the constructor arguments.
     */
    @Override
    public void configure(final Collection<Channel> channels) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Double getValue(final String channelName) {
        // Each single-channel lookup runs a full poll of all targets. A name with no target, or a
        // failed poll, gives null.
        return getValues().get(channelName);
    }

    /**
     * Copies the raw register words into an int array. The target's Storage first combines them
     * into one integer and then scales that integer to the returned double.
     */
    private double getDoubleValue(final InputRegister[] registers, final GenericModbusSource.ModbusConfig target) {
        final int[] registerValues = new int[registers.length];
        for (int i = 0; i < registerValues.length; i++) {
            registerValues[i] = registers[i].getValue();
        }

        int value = target.getStorage().extract(registerValues, false);
        return target.getStorage().decode(value);
    }

    private double getDoubleValue(final ReadMultipleRegistersResponse response, final GenericModbusSource.ModbusConfig target) {
        return getDoubleValue(response.getRegisters(), target);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Double> getValues() {
        // A closed connection short-circuits to an empty map without touching the serial line.
        if (!isReady()) {
            return Collections.emptyMap();
        }
        // One transaction is reused for all targets, and its request is replaced before each
        // execute.
        final ModbusTransaction transaction = new ModbusSerialTransaction(_connection);

        final Map<String, Double> temperatureValues = new LinkedHashMap<>();
        for (GenericModbusSource.ModbusConfig target : _targets) {
            try {
                // Reads two consecutive registers starting at the target's register, addressed to
                // the target's unit id. For example, the VERSION4 gas target reads registers 4100
                // and 4101 on slave 1.
                final ModbusRequest request = new ReadMultipleRegistersRequest(target.getRegister(), 2);
                request.setUnitID(target.getUnitId());
                transaction.setRequest(request);
                transaction.execute();
                final ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
                temperatureValues.put(target.getName(), getDoubleValue(response, target));
            } catch (Exception ex) {
                _log.error("Error processing Modbus request", ex);
                // Closing this source closes the serial connection. Values already read in this
                // pass are dropped, and nothing in this class reopens the connection without
                // another open().
                IOUtils.closeQuietly(this);
                return Collections.emptyMap();
            }
        }
        return temperatureValues;
    }

    @Override
    public void close() throws IOException {
        // Closes only the serial connection; the target list is kept.
        _connection.close();
    }

}
