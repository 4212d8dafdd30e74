/*
 * Polls up to three temperature controllers over one serial Modbus RTU link and returns their
 * readings as named channel values in Celsius. open resets the per-unit retry state and opens the
 * port, configure turns on units 2 and 3 by channel name, and getValues queries unit 1 and then
 * each enabled unit through one shared transaction. Units 2 and 3 count failures only until their
 * first successful read.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.ModbusIOException;
import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class AutonicsTk4sSource extends AbstractMeasurementSource {
	private static final Log _log = LogFactory.getLog(AutonicsTk4sSource.class);
	/**
	 * Number of failed reads a unit 2 or 3 may have before its first success; once the count is
	 * used up, that unit is disabled.
	 */
	private final static int CONNECTION_RETRIES = 5;
	private final SerialConnection _connection;
	private boolean _unit2Enabled;
	private boolean _unit2Connected = false;
	private int _unit2Retries = CONNECTION_RETRIES;
	private boolean _unit3Enabled;
	private boolean _unit3Connected = false;
	private int _unit3Retries = CONNECTION_RETRIES;

	public AutonicsTk4sSource(AutonicsTk4sSourceFactory factory, SerialParameters parameters) throws Exception {
		super(factory);
		_connection = new SerialConnection(parameters);
	}

	@Override
	public void open() {
		try {
			_unit2Connected = false;
			_unit2Retries = CONNECTION_RETRIES;
			_unit3Connected = false;
			_unit3Retries = CONNECTION_RETRIES;
			_connection.open();
			// Sets the connection timeout to 300 before any poll runs.
			_connection.setTimeout(300);
			fireStatusChanged();
		} catch (Exception ex) {
			// Closing on failure makes isReady false, so getValues returns an empty map instead of
			// polling a half-opened port.
			_connection.close();
			_log.error("Error opening serial Modbus RTU connection", ex);
		}
	}

	@Override
	public boolean isReady() {
		return _connection.isOpen();
	}

	@Override
	public void configure(Collection<Channel> channels) {
		// Only sets flags to true and never clears them; unit 1 is polled whatever channels are
		// given.
		for (Channel channel : channels) {
			if ("exhaustTemperature".equals(channel.getName())) {
				_unit2Enabled = true;
			} else if ("environmentalTemperature".equals(channel.getName())) {
				_unit3Enabled = true;
			}
		}
	}

	@Override
	public Double getValue(String channelName) {
		// Polls every enabled unit to answer for one channel, and yields null when that channel
		// failed or is unknown.
		return getValues().get(channelName);
	}

	private Double sendRequest(ModbusSerialTransaction transaction, int unitId) throws ModbusIOException, ModbusSlaveException, ModbusException {
		// Reads three input registers from address 1000, used as raw value, decimal-point setting
		// and unit code.
		ModbusRequest request = new ReadInputRegistersRequest(1000, 3);
		request.setUnitID(unitId);
		request.setHeadless();
		transaction.setRequest(request);
		transaction.execute();
		ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
		Double temperature = getValue(response, 0);

		int decimalPoint = response.getRegisterValue(1);
		if (decimalPoint > 0) {
			// For example, raw 1234 with decimal point 1 is divided by 10 to give 123.4; a setting
			// of 0 leaves the raw value unchanged.
			temperature /= decimalPoint * 10.0;
		}
		int unit = response.getRegisterValue(2);
		// Code 1 is converted from Fahrenheit to Celsius; any other code is returned unchanged.
		if (unit == 1) {
			// Unit is Fahrenheit
			temperature = Unit.CELSIUS.from(BigDecimal.valueOf(temperature), Unit.FAHRENHEIT).doubleValue();
		}
		return temperature;
	}

	private Double getValue(ReadInputRegistersResponse response, int i) {
		int value = response.getRegisterValue(i);
		// The register's int value is widened to double so later division keeps fractions.
		return (double) value;
	}

	@Override
	public Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}
		ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
		// With no retries, each failed request throws at once and counts as a single failure
		// against the unit's budget.
		transaction.setRetries(0);
		// Insertion order keeps the results in polling order: unit 1, then 2, then 3.
		Map<String, Double> temperatureValues = new LinkedHashMap<>();

		try {
			Double beanTemperature = sendRequest(transaction, 1);
			temperatureValues.put("beanTemperature", beanTemperature);
		} catch (Exception ex) {
			// A unit 1 failure is only logged, and the map is returned without beanTemperature.
			_log.error("Error processing Modbus request (unit 1)", ex);
		}

		if (_unit2Enabled) {
			try {
				Double exhaustTemperature = sendRequest(transaction, 2);
				temperatureValues.put("exhaustTemperature", exhaustTemperature);
				// Once the connection was successful, need to reset the connection flag
				_unit2Connected = true;
			} catch (Exception ex) {
				// Just disable unit 2 because it is probably not connected
				if (!_unit2Connected) {
					// A unit that never answers fails five polls, taking retries from 5 to 0, and
					// is skipped from the sixth poll onward.
					_unit2Retries--;
					if (_unit2Retries <= 0) {
						_unit2Enabled = false;
					}
				}
				_log.error("Error processing Modbus request (unit 2)", ex);
			}
		}
		if (_unit3Enabled) {
			try {
				Double environmentalTemperature = sendRequest(transaction, 3);
				temperatureValues.put("environmentalTemperature", environmentalTemperature);
				// Once the connection was successful, need to reset the connection flag
				_unit3Connected = true;
			} catch (Exception ex) {
				// Just disable unit 3 because it is probably not connected
				if (!_unit3Connected) {
					// Same budget as unit 2; failures after a first success are logged but never
					// disable the unit.
					_unit3Retries--;
					if (_unit3Retries <= 0) {
						_unit3Enabled = false;
					}
				}
				_log.error("Error processing Modbus request (unit 3)", ex);
			}
		}
		return temperatureValues;
	}

	@Override
	public void close() throws IOException {
		// After closing, isReady reports false and getValues returns an empty map.
		_connection.close();
	}
}
