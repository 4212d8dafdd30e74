/*
 * Reads and writes a roaster PLC over Modbus TCP. Temperatures, drum speed, fan speed and gas come
 * from holding registers, and the gas, airflow and drum speed controls can be set as percentages.
 * Each control pairs a register with a LinearValueConverter, so reads and writes of that control
 * use the same scale between raw value and percent. getValues() and setValue() are synchronized
 * and share one connection: a failed read closes it and fires a status change, and setValue()
 * reconnects on demand. configure() only records names for getConfiguredChannels(), and the poll
 * returns every value regardless.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.LinearValueConverter;
import org.pelviria.roastingintelligence.util.MathUtil;

public class BescaAutoSource extends AbstractMeasurementSource implements MeasurementReaderWriter {
	private static final Log _log = LogFactory.getLog(BescaAutoSource.class);
	private static final int GAS_REGISTER = 3904;
	private static final int AIRFLOW_REGISTER = 1003;
	private static final int DRUM_SPEED_REGISTER = 1001;
	/**
	 * Starts empty, so getConfiguredChannels() returns an empty set until configure() runs.
	 */
	private Set<String> _channelNames = Collections.emptySet();
	private final TCPMasterConnection _connection;

	private final LinearValueConverter _gasConverter;
	private final LinearValueConverter _drumSpeedConverter;
	private final LinearValueConverter _fanSpeedConverter;
	/**
	 * Keys are the writable control fields; setValue() looks up the register and converter here.
	 */
	private final Map<String, Control> _controls = new HashMap<>(3);

	public BescaAutoSource(MeasurementSourceFactory factory, InetAddress ipAddress,
			LinearValueConverter gasConverter, LinearValueConverter fanSpeedConverter, LinearValueConverter drumSpeedConverter) {
		// 502 is the standard Modbus TCP port.
		this(factory, ipAddress, 502, gasConverter, fanSpeedConverter, drumSpeedConverter);
	}

	public BescaAutoSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port,
			LinearValueConverter gasConverter, LinearValueConverter fanSpeedConverter, LinearValueConverter drumSpeedConverter) {
		super(factory);
		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);
		_connection.setTimeout(300);
		_gasConverter = gasConverter;
		_fanSpeedConverter = fanSpeedConverter;
		_drumSpeedConverter = drumSpeedConverter;
		_controls.put("gasControl", new Control(_gasConverter, GAS_REGISTER));
		_controls.put("airflowControl", new Control(_fanSpeedConverter, AIRFLOW_REGISTER));
		_controls.put("drumSpeedControl", new Control(_drumSpeedConverter, DRUM_SPEED_REGISTER));
	}

	@Override
	public void open() {
		try {
			// Failures are only logged, so isReady() stays false and the next poll returns an
			// empty map.
			_connection.connect();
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
	public void configure(Collection<Channel> channels) {
		// A new set on each call drops channels from earlier calls; LinkedHashSet keeps the given
		// order and drops duplicate names.
		_channelNames = new LinkedHashSet<>();
		for (Channel channel : channels) {
			_channelNames.add(channel.getName());
		}
	}

	@Override
	public Set<String> getConfiguredChannels() {
		return _channelNames;
	}

	@Override
	public Double getValue(String channelName) {
		return getValues().get(channelName);
	}

	Double getTemperature(int value) {
		// Example: a raw 1875 becomes 187.5.
		return value / 10.0;
	}

	Double getSpeed(int value) {
		return value / 10.0;
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}
		try {
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);

			// Read drum speed and fan speed
			ModbusRequest request = new ReadMultipleRegistersRequest(DRUM_SPEED_REGISTER, 3);
			transaction.setRequest(request);
			transaction.execute();
			ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
			Map<String, Double> values = new LinkedHashMap<>();
			Double percent = MathUtil.roundHalfToEven(_drumSpeedConverter.convertValueToPercent(response.getRegisterValue(0)));
			// A null or non-finite percent leaves out both entries. Otherwise the rounded value is
			// stored under both the measurement name and the matching control name.
			if (percent != null && Double.isFinite(percent)) {
				values.put("drumSpeed", percent);
				values.put("drumSpeedControl", percent);
			}
			percent = MathUtil.roundHalfToEven(_fanSpeedConverter.convertValueToPercent(response.getRegisterValue(2)));
			if (percent != null && Double.isFinite(percent)) {
				values.put("airflow", percent);
				values.put("airflowControl", percent);
			}
			// Fan speed comes from the same airflow register, scaled by tenths instead of by the
			// converter.
			values.put("fanSpeed", getSpeed(response.getRegisterValue(2)));

			// Read bean and exhaust temperature
			request = new ReadMultipleRegistersRequest(6, 2);
			transaction.setRequest(request);
			transaction.execute();
			response = (ReadMultipleRegistersResponse) transaction.getResponse();
			values.put("beanTemperature", getTemperature(response.getRegisterValue(0)));
			values.put("exhaustTemperature", getTemperature(response.getRegisterValue(1)));

			// Read gas
			request = new ReadMultipleRegistersRequest(GAS_REGISTER, 1);
			transaction.setRequest(request);
			transaction.execute();
			response = (ReadMultipleRegistersResponse) transaction.getResponse();
			percent = MathUtil.roundHalfToEven(_gasConverter.convertValueToPercent(response.getRegisterValue(0)));
			if (percent != null && Double.isFinite(percent)) {
				values.put("gas", percent);
				values.put("gasControl", percent);
			}
			return values;
		} catch (Exception ex) {
			// A failure in any of the three reads discards all the values gathered so far.
			_log.error("Error processing Modbus request", ex);
			// Close the connection, looks like it is dead anyway
			_connection.close();
			// Signal that we are not ready anymore
			fireStatusChanged();
			return Collections.emptyMap();
		}
	}

	@Override
	public Double getMinValue(String field) {
		switch (field) {
			case "gasControl":
			case "airflowControl":
			case "drumSpeedControl":
				return 0.0;
		}
		return null;
	}

	@Override
	public Double getMaxValue(String field) {
		switch (field) {
			case "gasControl":
			case "airflowControl":
			case "drumSpeedControl":
				return 100.0;
		}
		return null;
	}

	@Override
	public synchronized void setValue(String field, Double value) {
		// Only the three control fields are writable. Any other field is a caller error and
		// throws, unlike connection or write failures, which are only logged.
		if (!"gasControl".equals(field) && !"airflowControl".equals(field) && !"drumSpeedControl".equals(field)) {
			throw new IllegalArgumentException("Field not supported: " + field);
		}
		if (!isReady()) {
			// One reconnect attempt lets a write succeed after a failed poll has closed the
			// connection.
			open();
			if (!isReady()) {
				_log.error("Failed to write " + field + " because connecting failed");
				return;
			}
		}
		try {
			_log.info("Writing " + field + " value: " + value);
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);

			Control control = _controls.get(field);

			// Write new control value
			int newGasValue = (int) MathUtil.roundHalfToEven(control.getConverter().convertPercentToValue(value), 0);
			transaction.setRequest(new WriteSingleRegisterRequest(control.getRegister(), new SimpleRegister(newGasValue)));
			transaction.execute();
			WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
			// The write response echoes the register value, and a mismatch is treated as a failed
			// write and logged below.
			if (response.getRegisterValue() != newGasValue) {
				throw new IOException(String.format("Error writing %s value", field));
			}
		} catch (Exception ex) {
			_log.error("Error writing to PLC", ex);
		}
	}

	@Override
	public void close() throws IOException {
		_connection.close();
	}

	/**
	 * Pairs one writable register with the converter that scales it, and holds no other state.
	 */
	private class Control {
		private final LinearValueConverter _converter;
		private final int _register;

		Control(LinearValueConverter converter, int register) {
			_converter = converter;
			_register = register;
		}

		public LinearValueConverter getConverter() {
			return _converter;
		}

		public int getRegister() {
			return _register;
		}
	}
}
