/*
 * Serial Modbus source whose register targets and byte order are fixed at construction and passed
 * to the parent class. This class owns the serial connection, reports readiness from whether that
 * connection is open, and returns a new serial transaction from each createModbusTransaction call.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class GenericModbusRtuSource extends GenericModbusSourceJ2mod {
	private static final Log _log = LogFactory.getLog(GenericModbusRtuSource.class);

	private final SerialConnection _connection;

	/**
	 * Simple Modbus RTU source for reading analog values.
	 * 
	 * @param factory
	 * @param parameters
	 *            Serial connection properties.
	 * @param targets
	 *            Register configuration references
	 */
	public GenericModbusRtuSource(GenericModbusRtuSourceFactory factory, SerialParameters parameters,
			Collection<GenericModbusSource.ModbusConfig> targets, boolean bigEndian) {
		super(factory, targets, bigEndian);
		_connection = new SerialConnection(parameters);
	}

	@Override
	public void open() {
		try {
			_connection.open();
			// The 300 ms read timeout is set after opening. An open failure is only logged, which
			// leaves isReady false and fires no status change.
			_connection.setTimeout(300);
			fireStatusChanged();
		} catch (Exception ex) {
			_log.error("Error opening serial Modbus connection", ex);
		}
	}

	@Override
	public boolean isReady() {
		return _connection.isOpen();
	}

	@Override
	public void configure(Collection<Channel> channels) {
		// do nothing
	}

	@Override
	protected ModbusTransaction createModbusTransaction() {
		// Each call returns a new transaction bound to the shared connection, with three retries
		// for a failed exchange.
		ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
		transaction.setRetries(3);
		return transaction;
	}

	@Override
	public Double getValue(String channelName) {
		// Delegates to getValues and picks the named entry; a name with no entry yields null.
		return getValues().get(channelName);
	}

	@Override
	public void close() throws IOException {
		_connection.close();
	}
}
