package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Reads both temperatures of a V2 machine in one Modbus RTU request for two consecutive holding
 * registers.
 */
public class BescaManualV2Source extends AbstractMeasurementSource {

	/** Logger */
	private static final Log _log = LogFactory.getLog(BescaManualV2Source.class);
	
	/**
	 * Delay after the port has been opened and first packet can be sent.
	 */
	private static final int OPEN_DELAY = 500;

	private static final int TRANS_DELAY = 150;

	private static final int READ_TIMEOUT = 800;

	private static final int INIT_TIMEOUT = 3000;
	
	private static final int RETRIES = 1;

	private static final int UNIT_ID = 1;
	
	/**
	 * Exhaust temperature sits in the next register, 46, which is why the request reads two.
	 */
	private static final int BEAN_TEMPERATURE_REGISTER = 45;
	
	/**
	 * Serial connection.
	 */
	private final SerialConnection _connection;

	/**
	 * Whether to show up as "initializing" still.
	 */
	private volatile boolean _initializing;

	/**
	 * Create the serial ModbusSource
	 * 
	 * @param parameters
	 */
	public BescaManualV2Source(BescaManualSourceFactory factory, SerialParameters parameters) {
		super(factory);

		parameters.setOpenDelay(OPEN_DELAY);

		_connection = new SerialConnection(parameters);
		_connection.setTimeout(READ_TIMEOUT);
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
			Thread initThread = new Thread("BescaV2Init") {
				public void run() {
					try {
						_initializing = true;
						// isReady stays false for these 3000 ms. fireStatusChanged afterwards lets
						// listeners see the source become ready.
						Thread.sleep(INIT_TIMEOUT);
						_initializing = false;
						_log.info("Port initialized");
						fireStatusChanged();
					} catch (Exception ex) {
						_log.error("Error initializing", ex);
						_initializing = false;
						IOUtils.closeQuietly(BescaManualV2Source.this);
						fireStatusChanged();
					}
				}
			};
			initThread.start();
			
		} catch (Exception ex) {
			_log.error("Error opening serial Modbus RTU connection", ex);
			_initializing = false;
			IOUtils.closeQuietly(BescaManualV2Source.this);
			fireStatusChanged();
		}
	}

	@Override
	public void configure(Collection<Channel> channels) {
	}

	@Override
	public boolean isReady() {
		return _connection.isOpen() && !_initializing;
	}

	@Override
	public Double getValue(String channelName) {
		// Each call runs a full request, even though only one channel is returned.
		return getValues().get(channelName);
	}

	/**
	 * Convert ushort value to Double
	 * 
	 * @param value
	 * @return Double value
	 */
	Double getDoubleValue(int value) {
		// Registers hold tenths of a degree, so 2104 becomes 210.4.
		return value / 10.0;
	}

	/**
	 * Synchronized!
	 */
	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady())
			return Collections.emptyMap();

		// A fresh transaction is used per call. Synchronization keeps two callers from
		// interleaving frames on the one serial connection.
		ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
		transaction.setRetries(RETRIES);
		transaction.setTransDelayMS(TRANS_DELAY);

		Map<String, Double> values = new LinkedHashMap<String, Double>();

		try {
			ModbusRequest request = new ReadMultipleRegistersRequest(BEAN_TEMPERATURE_REGISTER, 2);
			request.setUnitID(UNIT_ID);
			request.setHeadless();
			transaction.setRequest(request);
			transaction.execute();
			ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
			
			// Read bean temperature which is on register 45
			values.put("beanTemperature", getDoubleValue(response.getRegisterValue(0)));
			// Read exhaust temperature which is on register 46
			values.put("exhaustTemperature", getDoubleValue(response.getRegisterValue(1)));
			
		} catch (Exception ex) {
			_log.error("Error processing Modbus request", ex);
			// While the port is still open, a failed read returns an empty map but leaves the
			// source open, so the next call sends a new request.
			if (!_connection.isOpen()) {
				IOUtils.closeQuietly(BescaManualV2Source.this);
				fireStatusChanged();
				return Collections.emptyMap();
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
