/*
 * Polls two temperature controllers over a serial Modbus RTU line, reading one holding register
 * per configured channel and scaling it to degrees. The constructor fixes the port settings and
 * the mapping from channel name to slave id. configure keeps only the channels whose names are in
 * that mapping, and getValues then builds a fresh transaction for each poll and queries the kept
 * channels in order. configure and getValues are synchronized on the instance, so the channel list
 * is never replaced during a poll. A connection lost during a poll closes the source and reports
 * the status change.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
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

public class GarantiSource extends AbstractMeasurementSource {
	private static final Log _log = LogFactory.getLog(GarantiSource.class);
	/**
	 * Delay in milliseconds the transaction waits between exchanges; READ_TIMEOUT is the serial
	 * read timeout in milliseconds.
	 */
	private static final int TRANS_DELAY = 50;
	private static final int READ_TIMEOUT = 500;
	private static final int MODBUS_RETRIES = 2;
	private static final int BEAN_TEMPERATURE_SLAVE_ID = 1;
	private static final int EXHAUST_TEMPERATURE_SLAVE_ID = 2;
	private static final int TEMPERATURE_REGISTER = 0x1000;

	private final SerialConnection _connection;
	private final Collection<Channel> _channels = new ArrayList<Channel>();
	/**
	 * Maps each supported channel name to its Modbus slave id; its keys are also the whitelist
	 * that configure filters against.
	 */
	private final Map<String, Integer> _unitIds = new HashMap<String, Integer>();

	public GarantiSource(MeasurementSourceFactory factory, SerialParameters parameters) {
		super(factory);
		_connection = new SerialConnection(parameters);
		_connection.setTimeout(READ_TIMEOUT);

		_unitIds.put("exhaustTemperature", EXHAUST_TEMPERATURE_SLAVE_ID);
		_unitIds.put("beanTemperature", BEAN_TEMPERATURE_SLAVE_ID);
	}

	@Override
	public void open() {
		try {
			_connection.open();
			_connection.setTimeout(READ_TIMEOUT);
			fireStatusChanged();
		} catch (Exception ex) {
			_log.error("Error opening serial Modbus RTU connection", ex);
			_connection.close();
		}
	}

	@Override
	public synchronized void configure(Collection<Channel> channels) {
		_channels.clear();

		for (Channel channel : channels) {
			// Channels with any other name are dropped, so they never produce a request.
			if (_unitIds.containsKey(channel.getName())) {
				_channels.add(channel.clone());
			}
		}
	}

	@Override
	public boolean isReady() {
		return _connection.isOpen();
	}

	@Override
	public Double getValue(String channelName) {
		// Each call runs a full poll of every channel and picks one entry, so an unconfigured
		// channel or one whose read failed yields null.
		return getValues().get(channelName);
	}

	/**
	 * Registers hold tenths of a degree, so a raw value of 2153 becomes 215.3.
	 */
	Double getDoubleValue(int value) {
		return (value / 10D);
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}

		ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
		transaction.setRetries(MODBUS_RETRIES);
		transaction.setTransDelayMS(TRANS_DELAY);

		// The linked map keeps results in the same order as the configured channels.
		Map<String, Double> values = new LinkedHashMap<String, Double>();

		for (Channel channel : _channels) {
			try {
				ModbusRequest request = new ReadMultipleRegistersRequest(TEMPERATURE_REGISTER, 1);
				request.setUnitID(_unitIds.get(channel.getName()));
				// Headless framing is used because serial transport has no TCP-style transaction
				// header.
				request.setHeadless();

				transaction.setRequest(request);
				transaction.execute();
				ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction
						.getResponse();
				values.put(channel.getName(), getDoubleValue(response.getRegisterValue(0)));
			} catch (ModbusException ex) {
				_log.error(
						String.format("Error processing Modbus request (unit %d)", _unitIds.get(channel.getName())), ex);
				if (!_connection.isOpen()) {
					IOUtils.closeQuietly(this);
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
