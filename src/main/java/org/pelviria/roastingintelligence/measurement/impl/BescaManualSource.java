/*
 * Reads bean and exhaust temperatures from a Besca Manual V1 or Bee machine over serial Modbus
 * RTU. The constructor picks the unit id and register for each temperature by version and records
 * them as two read targets. open opens the port and starts a thread that holds isReady false for a
 * fixed delay. After that delay, getValues reads one input register per target and scales it to
 * tenths. A read failure that leaves the port closed closes the source and reports the status
 * change.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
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

public class BescaManualSource extends AbstractMeasurementSource {
	/** Logger. */
	private static final Log _log = LogFactory.getLog(BescaManualSource.class);
	
	/**
	 * Delay after the port has been opened and first packet can be sent.
	 */
	private static final int OPEN_DELAY = 500;

	/**
	 * Milliseconds passed to each transaction as its delay between transactions.
	 */
	private static final int TRANS_DELAY = 150;

	/**
	 * Read timeout in milliseconds, applied to the serial connection.
	 */
	private static final int READ_TIMEOUT = 800;

	/**
	 * Milliseconds the init thread waits after opening before the source reports ready.
	 */
	private static final int INIT_TIMEOUT = 3000;
	
	/**
	 * Retry count passed to each Modbus transaction.
	 */
	private static final int RETRIES = 1;

	/**
	 * Unit id and register for each temperature, fixed by the version in the constructor.
	 */
	private Integer _beanTemperatureSlave;
	private Integer _beanTemperatureRegister;
	private Integer _exhaustTemperatureSlave;
	private Integer _exhaustTemperatureRegister;

	/**
	 * Serial connection.
	 */
	private final SerialConnection _connection;
	
	/**
	 * Targets to read.
	 */
	private final Collection<GenericModbusSource.ModbusConfig> _targets = new LinkedHashSet<GenericModbusSource.ModbusConfig>();

	/**
	 * Whether to show up as "initializing" still.
	 */
	private volatile boolean _initializing;

	/**
	 * Create the serial ModbusSource
	 * 
	 * @param parameters
	 */
	public BescaManualSource(BescaManualSourceFactory factory,
			SerialParameters parameters,
			BescaManualSourceFactory.BescaManualVersion bescaManualVersion) {
		super(factory);

		parameters.setOpenDelay(OPEN_DELAY);

		_connection = new SerialConnection(parameters);
		_connection.setTimeout(READ_TIMEOUT);

		// V1 reads register 0 from two different unit ids, while Bee reads registers 0 and 10 from
		// unit 1. MANUAL_V2 reaches the default throw here; the factory sends that version to
		// BescaManualV2Source instead.
		switch (bescaManualVersion) {
		case MANUAL_V1:
			_beanTemperatureRegister = 0;
			_beanTemperatureSlave = 1;
			_exhaustTemperatureRegister = 0;
			_exhaustTemperatureSlave = 2;
			break;

		case BEE:
			_beanTemperatureRegister = 0;
			_beanTemperatureSlave = 1;
			
			// register at which the exhaust temperature on an Besca Bee is placed.
			_exhaustTemperatureRegister = 10;
			_exhaustTemperatureSlave = 1;
			break;
			
		default:
			throw new IllegalArgumentException("Error setting the Besca Manual version");
		}
		
		// Targets are added bean first, so the insertion-ordered set also fixes the read order and
		// the key order of getValues.
		GenericModbusSource.ModbusConfig modbusConfigBean = new GenericModbusSource.ModbusConfig("beanTemperature", _beanTemperatureRegister);
		modbusConfigBean.setUnitId(_beanTemperatureSlave);
		_targets.add(modbusConfigBean);
		GenericModbusSource.ModbusConfig modbusConfigExhaust = new GenericModbusSource.ModbusConfig("exhaustTemperature", _exhaustTemperatureRegister);
		modbusConfigExhaust.setUnitId(_exhaustTemperatureSlave);
		_targets.add(modbusConfigExhaust);
	}

	@Override
	public void open() {
		try {
			_log.info("Open port " + _connection.getDescriptivePortName());
			_connection.open();
			_log.info("Port open " + _connection.isOpen());
			
			// After opening the port, the first Modbus packet must be sent
			// AFTER a specific delay, hence a separate thread is used to do
			// the actual work, and a "initializing" flag set.
			Thread initThread = new Thread("BescaInit") {
				public void run() {
					try {
						_initializing = true;
						Thread.sleep(INIT_TIMEOUT);
						_initializing = false;
						_log.info("Port initialized");
						fireStatusChanged();
					} catch (Exception ex) {
						_log.error("Error initializing", ex);
						_initializing = false;
						IOUtils.closeQuietly(BescaManualSource.this);
						fireStatusChanged();
					}
				}
			};
			initThread.start();
			
		} catch (Exception ex) {
			_log.error("Error opening serial Modbus RTU connection", ex);
			_initializing = false;
			IOUtils.closeQuietly(BescaManualSource.this);
			fireStatusChanged();
		}
	}

	@Override
	public void configure(Collection<Channel> channels) {
	}

	@Override
	public boolean isReady() {
		// Ready only once the port is open and the init delay has ended.
		return _connection.isOpen() && !_initializing;
	}

	@Override
	public Double getValue(String channelName) {
		// Each call performs a full read of every target, then picks one entry, which is null when
		// that target failed.
		return getValues().get(channelName);
	}

	/**
	 * Convert ushort value to Double
	 * 
	 * @param value
	 * @return Double value
	 */
	Double getDoubleValue(int value) {
		// Registers hold tenths of a degree: a raw 2053 becomes 205.3.
		return value / 10.0;
	}

	/**
	 * Synchronized!
	 */
	@Override
	public synchronized Map<String, Double> getValues() {
		// Before readiness, no Modbus traffic is sent and callers get an empty map.
		if (!isReady())
			return Collections.emptyMap();

		// A new transaction is built per call, all over the one shared connection; synchronization
		// keeps concurrent calls from interleaving on it.
		ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
		transaction.setRetries(RETRIES);
		transaction.setTransDelayMS(TRANS_DELAY);

		Map<String, Double> values = new LinkedHashMap<String, Double>();

		for (GenericModbusSource.ModbusConfig target : _targets) {
			try {
				ModbusRequest request = new ReadInputRegistersRequest(target.getRegister(), 1);
				request.setUnitID(target.getUnitId());
				request.setHeadless();
				transaction.setRequest(request);
				transaction.execute();
				ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
				values.put(target.getName(), getDoubleValue(response.getRegisterValue(0)));
			} catch (Exception ex) {
				_log.error("Error processing Modbus request", ex);
				// The source is closed only when the connection itself has dropped. The partial
				// results are then discarded and an empty map is returned.
				if (!_connection.isOpen()) {
					IOUtils.closeQuietly(BescaManualSource.this);
					fireStatusChanged();
					return Collections.emptyMap();
				}
			}
		}
		return values;
	}

	@Override
	public void close() throws IOException {
		_log.info("Close port " + _connection.getDescriptivePortName());
		_connection.close();
	}
	
}
