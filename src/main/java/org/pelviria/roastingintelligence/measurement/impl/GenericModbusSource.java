/*
 * Reads a fixed list of Modbus register targets and turns each reading into a number stored under
 * the target's name. Subclasses supply the transport by deciding readiness and creating the
 * transaction. getValues builds one transaction per poll and reuses it for every target, in list
 * order. Each target chooses holding or input registers by its function code, reads as many
 * registers as its storage format needs, and decodes them using the byte order set for the whole
 * source. ModbusConfig carries each target's slave id, function, start register and storage
 * format.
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
import org.pelviria.roastingintelligence.util.Storage;

public abstract class GenericModbusSource extends AbstractMeasurementSource {
	private static final Log _log = LogFactory.getLog(GenericModbusSource.class);

	/**
	 * Targets are fixed at construction, and configure does not change them.
	 */
	private final Collection<ModbusConfig> _targets;
	private final boolean _bigEndian;

	public GenericModbusSource(MeasurementSourceFactory factory, Collection<ModbusConfig> targets, boolean bigEndian) {
		super(factory);
		_targets = targets;
		_bigEndian = bigEndian;
	}

	@Override
	public void configure(Collection<Channel> channels) {
		// do nothing
	}

	/**
	 * Copies the raw register words into an int array. The storage format then combines them into
	 * one integer in the chosen byte order and decodes that integer into the final double.
	 */
	private double getDoubleValue(InputRegister[] registers, ModbusConfig target) {
		int[] registerValues = new int[registers.length];

		for (int i = 0; i < registerValues.length; i++) {
			registerValues[i] = registers[i].getValue();
		}

		int value = target.getStorage().extract(registerValues, _bigEndian);
		return target.getStorage().decode(value);
	}

	/**
	 * The two response types get separate overloads, and both hand their registers to the shared
	 * decoder above.
	 */
	private double getDoubleValue(ReadInputRegistersResponse response, ModbusConfig target) {
		return getDoubleValue(response.getRegisters(), target);
	}

	private double getDoubleValue(ReadMultipleRegistersResponse response, ModbusConfig target) {
		return getDoubleValue(response.getRegisters(), target);
	}

	@Override
	public Double getValue(String channelName) {
		return getValues().get(channelName);
	}

	/**
	 * Called once at the start of each getValues; the transaction it returns is reused for every
	 * target in that poll.
	 */
	protected abstract ModbusTransaction createModbusTransaction();

	@Override
	public Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}

		try {
			ModbusTransaction transaction = createModbusTransaction();

			Map<String, Double> temperatureValues = new LinkedHashMap<String, Double>();

			for (ModbusConfig target : _targets) {
				ModbusRequest request;
				// Read input registers
				if (target.getFunction() == 4) {
					request = new ReadInputRegistersRequest(target.getRegister(), target.getStorage()
							.getRegisterCount());
					// Read holding registers
				} else { // default function
					request = new ReadMultipleRegistersRequest(target.getRegister(), target.getStorage()
							.getRegisterCount());
				}
				request.setUnitID(target.getUnitId());

				transaction.setRequest(request);
				try {
					transaction.execute();

					// Read input registers
					if (target.getFunction() == 4) {
						ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
						temperatureValues.put(target.getName(), getDoubleValue(response, target));
						// Read holding registers
					} else {
						ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction
								.getResponse();
						temperatureValues.put(target.getName(), getDoubleValue(response, target));
					}
				} catch (ModbusException ex) {
					_log.error("Error executing Modbus transaction for " + target.getName() + ": " + ex);
				}
			}

			return temperatureValues;
		} catch (Exception ex) {
			_log.error("Error processing Modbus request", ex);
			IOUtils.closeQuietly(this);
			return Collections.emptyMap();
		}
	}

	/**
	 * Describes one register target, whose name becomes its key in getValues. Unset fields default
	 * to slave 1, function 3 and INTEGER storage, and the name and register are fixed once
	 * constructed.
	 */
	public static class ModbusConfig {
		private final String _name;
		private int _unitId = 1;
		private int _function = 3;
		private final int _register;
		private Storage _storage = Storage.INTEGER;

		public ModbusConfig(String name, int register) {
			_name = name;
			_register = register;
		}

		public String getName() {
			return _name;
		}

		public int getUnitId() {
			return _unitId;
		}

		public void setUnitId(int unitId) {
			this._unitId = unitId;
		}

		public int getFunction() {
			return _function;
		}

		public void setFunction(int function) {
			this._function = function;
		}

		public int getRegister() {
			return _register;
		}

		public Storage getStorage() {
			return _storage;
		}

		public void setStorage(Storage storage) {
			this._storage = storage;
		}
	}
}
