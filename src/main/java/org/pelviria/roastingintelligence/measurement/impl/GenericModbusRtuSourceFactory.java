/*
 * Collects the serial and register settings for a generic Modbus serial source as editable
 * SourceParameters, parses edited values back into its fields, and builds one
 * GenericModbusRtuSource from them. getParameters reports the current field values together with
 * their allowed options. setup must run before getMeasurementSources, because the bean temperature
 * register starts unset and is cleared on every setup. The bean temperature target is always
 * built, while the exhaust target is added only when both its slave id and its register are known.
 * Both targets share the same function code, storage format and byte order.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.util.Storage;

public class GenericModbusRtuSourceFactory extends SerialSourceFactory {
	/**
	 * Parameter keys shared by getParameters and setup. setup matches the four slave and register
	 * keys by suffix, so any name that merely ends in one of them also counts.
	 */
	private static final String PARAM_ENCODING = "encoding";
	private static final String PARAM_BAUD_RATE = "baudRate";
	private static final String PARAM_DATA_BITS = "dataBits";
	private static final String PARAM_PARITY = "parity";
	private static final String PARAM_STOP_BITS = "stopBits";
	private static final String PARAM_MODBUS_FUNCTION = "modbusFunction";
	private static final String PARAM_TEMP_UNIT = "temperatureUnit";
	private static final String PARAM_BIG_ENDIAN = "bigEndian";
	private static final String PARAM_STORAGE_FORMAT = "storageFormatTemperature";
	private static final String PARAM_SLAVE_BEAN = "beanTemperatureSlave";
	private static final String PARAM_REGISTER_BEAN = "beanTemperatureRegister";
	private static final String PARAM_SLAVE_EXHAUST = "exhaustTemperatureSlave";
	private static final String PARAM_REGISTER_EXHAUST = "exhaustTemperatureRegister";

	/**
	 * Option lists offered as choices. setup does not check values against them; for example, any
	 * non-blank encoding text is accepted.
	 */
	private static final String[] ENCODINGS = { "rtu", "ascii" };
	private static final String[] BAUD_RATES = { "2400", "3600", "4800", "7200", "9600", "19200", "38400", "57600",
			"115200" };
	private static final String[] DATA_BITS = { "8", "7" };
	/**
	 * The parity index is what gets stored and passed to the serial settings: None is 0, Odd is 1
	 * and Even is 2.
	 */
	private static final String[] PARITIES = { "None", "Odd", "Even" };
	private static final String[] STOP_BITS = { "1", "2" };
	/**
	 * In GenericModbusSource polling, 3 reads holding registers and 4 reads input registers; any
	 * other number falls back to holding registers there.
	 */
	private static final String[] MODBUS_FUNCTIONS = { "3", "4" };
	private static final String[] TEMP_OPTIONS = { Unit.CELSIUS.name(), Unit.FAHRENHEIT.name() };

	/**
	 * Defaults stay in effect until setup replaces them, and getParameters shows them as the
	 * current values.
	 */
	private String _encoding = "rtu";
	private int _baudRate = 9600;
	private int _dataBits = 8;
	private int _parity = 0;
	/**
	 * Stop bits stay a string, matching the STOP_BITS options, and are passed straight to the
	 * serial settings.
	 */
	private String _stopBits = "1";
	private int _modbusFunction = 3;
	private boolean _bigEndian;
	private Unit _temperatureUnit = Unit.CELSIUS;
	private Storage _temperatureStorage = Storage.FLOAT;

	private Integer _beanTemperatureSlave = 1;
	/**
	 * This has no default and setup clears it each time, so the bean register must be present in
	 * every parameter set passed to setup.
	 */
	private Integer _beanTemperatureRegister;
	/**
	 * The exhaust target is optional and is built only when both of these are non-null.
	 */
	private Integer _exhaustTemperatureSlave = null;
	private Integer _exhaustTemperatureRegister = null;

	/**
	 * Accepts ids 1 through 247 inclusive; 0 or 248 throws.
	 */
	private void checkSlaveId(int slaveId) {
		if (slaveId < 1 || slaveId > 247) {
			throw new IllegalArgumentException("Modbus Slave Id must be between 1 and 247!");
		}

	}

	@Override
	public Set<SourceParameter> getParameters() {
		// Starts from the parent factory's parameters. The linked set keeps insertion order, so
		// parameters are listed in the order they are added here, and the returned view cannot be
		// modified.
		Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());

		SourceParameter encodingParam = new SourceParameter(PARAM_ENCODING, String.class, String.valueOf(_encoding));
		encodingParam.setOptions(ENCODINGS);
		parameters.add(encodingParam);

		SourceParameter baudRateParam = new SourceParameter(PARAM_BAUD_RATE, String.class, String.valueOf(_baudRate));
		baudRateParam.setOptions(BAUD_RATES);
		parameters.add(baudRateParam);

		SourceParameter dataBitsParam = new SourceParameter(PARAM_DATA_BITS, String.class, String.valueOf(_dataBits));
		dataBitsParam.setOptions(DATA_BITS);
		parameters.add(dataBitsParam);

		// _parity is only ever 0 or an index found in PARITIES, so this lookup stays in range.
		SourceParameter parityParam = new SourceParameter(PARAM_PARITY, String.class, PARITIES[_parity]);
		parityParam.setOptions(PARITIES);
		parameters.add(parityParam);

		SourceParameter stopBitsParam = new SourceParameter(PARAM_STOP_BITS, String.class, _stopBits);
		stopBitsParam.setOptions(STOP_BITS);
		parameters.add(stopBitsParam);

		SourceParameter modbusFunctionParam = new SourceParameter(PARAM_MODBUS_FUNCTION, String.class,
				String.valueOf(_modbusFunction));
		modbusFunctionParam.setOptions(MODBUS_FUNCTIONS);
		parameters.add(modbusFunctionParam);

		SourceParameter tempUnitParam = new SourceParameter(PARAM_TEMP_UNIT, String.class, _temperatureUnit.name());
		tempUnitParam.setOptions(TEMP_OPTIONS);
		parameters.add(tempUnitParam);

		parameters.add(new SourceParameter(PARAM_BIG_ENDIAN, Boolean.class, String.valueOf(_bigEndian)));

		SourceParameter storageParam = new SourceParameter(PARAM_STORAGE_FORMAT, String.class, _temperatureStorage
				.name());
		// Storage choices come from the TCP factory's shared list, so both factories offer the
		// same formats.
		storageParam.setOptions(GenericModbusTcpSourceFactory.STORAGE_OPTIONS);
		parameters.add(storageParam);

		parameters.add(new SourceParameter(PARAM_SLAVE_BEAN, Integer.class, _beanTemperatureSlave.toString()));
		// An unset register is reported with a null value rather than as text.
		parameters.add(new SourceParameter(PARAM_REGISTER_BEAN, Integer.class, _beanTemperatureRegister != null ? _beanTemperatureRegister
				.toString()
				: null));
		parameters.add(new SourceParameter(PARAM_SLAVE_EXHAUST, Integer.class, _exhaustTemperatureSlave != null ? _exhaustTemperatureSlave
				.toString()
				: null));
		parameters.add(new SourceParameter(PARAM_REGISTER_EXHAUST, Integer.class,
				_exhaustTemperatureRegister != null ? _exhaustTemperatureRegister.toString() : null));

		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		// The parent reads its own parameters first.
		super.setup(parameters);

		// Registers are cleared before parsing, so omitting one leaves it unset. The slave ids are
		// not cleared, so an exhaust slave from an earlier setup survives.
		_beanTemperatureRegister = null;
		_exhaustTemperatureRegister = null;

		for (SourceParameter parameter : parameters) {
			if (PARAM_ENCODING.equals(parameter.getName())) {
				// A blank value keeps the previous setting for encoding, baud rate, data bits,
				// stop bits and temperature unit.
				if (StringUtils.isNotBlank(parameter.getValue())) {
					_encoding = parameter.getValue();
				}
			} else if (PARAM_BAUD_RATE.equals(parameter.getName())) {
				if (StringUtils.isNotBlank(parameter.getValue())) {
					// A non-numeric baud rate throws NumberFormatException out of setup.
					_baudRate = Integer.valueOf(parameter.getValue());
				}
			} else if (PARAM_DATA_BITS.equals(parameter.getName())) {
				if (StringUtils.isNotBlank(parameter.getValue())) {
					_dataBits = Integer.valueOf(parameter.getValue());
				}
			} else if (PARAM_PARITY.equals(parameter.getName())) {
				// Parity text that matches nothing keeps the previous index. Matching is
				// case-sensitive, so none in lower case is ignored.
				for (int i = 0; i < PARITIES.length; i++) {
					if (PARITIES[i].equals(parameter.getValue())) {
						_parity = i;
						break;
					}
				}
			} else if (PARAM_STOP_BITS.equals(parameter.getName())) {
				if (StringUtils.isNotBlank(parameter.getValue())) {
					_stopBits = parameter.getValue();
				}
			} else if (PARAM_MODBUS_FUNCTION.equals(parameter.getName())) {
				// Unlike its neighbours this has no blank check, so an empty value throws
				// NumberFormatException.
				_modbusFunction = Integer.valueOf(parameter.getValue());
			} else if (PARAM_TEMP_UNIT.equals(parameter.getName())) {
				if (StringUtils.isNotBlank(parameter.getValue())) {
					// Unit.valueOf needs an exact constant name such as CELSIUS and throws
					// IllegalArgumentException for anything else.
					_temperatureUnit = Unit.valueOf(parameter.getValue());
				}
			} else if (PARAM_BIG_ENDIAN.equals(parameter.getName())) {
				// Boolean.valueOf yields true only for the text true in any letter case; anything
				// else, including null, gives false.
				_bigEndian = Boolean.valueOf(parameter.getValue());
			} else if (PARAM_STORAGE_FORMAT.equals(parameter.getName())) {
				// There is no blank check here, so an empty or unknown format name throws.
				_temperatureStorage = Storage.valueOf(parameter.getValue());
			} else if (parameter.getName().endsWith(PARAM_SLAVE_BEAN)) {
				String slaveString = parameter.getValue();
				if (StringUtils.isNotBlank(slaveString)) {
					checkSlaveId(Integer.parseInt(slaveString));
					_beanTemperatureSlave = Integer.parseInt(slaveString);
				} else {
					throw new IllegalArgumentException("Slave ID (Bean Temp.) required!");
				}
			} else if (parameter.getName().endsWith(PARAM_REGISTER_BEAN)) {
				String registerString = parameter.getValue();
				if (StringUtils.isNotBlank(registerString)) {
					_beanTemperatureRegister = Integer.parseInt(registerString);
				} else {
					throw new IllegalArgumentException("Register (Bean Temp.) required!");
				}
			} else if (parameter.getName().endsWith(PARAM_SLAVE_EXHAUST)) {
				String slaveString = parameter.getValue();
				if (StringUtils.isNotBlank(slaveString)) {
					checkSlaveId(Integer.parseInt(slaveString));
					_exhaustTemperatureSlave = Integer.parseInt(slaveString);
				}
			} else if (parameter.getName().endsWith(PARAM_REGISTER_EXHAUST)) {
				// A blank exhaust register stays null from the reset above, which leaves out the
				// exhaust target.
				String registerString = parameter.getValue();
				if (StringUtils.isNotBlank(registerString)) {
					_exhaustTemperatureRegister = Integer.parseInt(registerString);
				}
			}
		}
	}

	@Override
	public Unit getUnit(String measureName) {
		// Only the two temperature channels carry the configured unit; any other name returns
		// null.
		if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
			return _temperatureUnit;
		}

		return null;
	}

	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		try {
			// Serial settings are rebuilt from the current fields on each call, so a later setup
			// affects only sources created afterwards.
			SerialParameters parameters = new SerialParameters();
			parameters.setPortName(_serialPort);
			parameters.setEncoding(_encoding);
			parameters.setBaudRate(_baudRate);
			parameters.setDatabits(_dataBits);
			parameters.setParity(_parity);
			parameters.setStopbits(_stopBits);
			parameters.setEcho(false);

			// The linked set keeps the bean target first and the exhaust target second.
			Collection<GenericModbusSource.ModbusConfig> targets = new LinkedHashSet<GenericModbusSource.ModbusConfig>();

			GenericModbusSource.ModbusConfig modbusConfig = new GenericModbusSource.ModbusConfig("beanTemperature",
					_beanTemperatureRegister);
			modbusConfig.setUnitId(_beanTemperatureSlave);
			modbusConfig.setFunction(_modbusFunction);
			modbusConfig.setStorage(_temperatureStorage);
			targets.add(modbusConfig);

			// For example, slave 2 with register 100 adds an exhaust target, while slave 2 with a
			// blank register adds none.
			if (_exhaustTemperatureSlave != null && _exhaustTemperatureRegister != null) {
				modbusConfig = new GenericModbusSource.ModbusConfig("exhaustTemperature", _exhaustTemperatureRegister);
				modbusConfig.setUnitId(_exhaustTemperatureSlave);
				modbusConfig.setFunction(_modbusFunction);
				modbusConfig.setStorage(_temperatureStorage);
				targets.add(modbusConfig);
			}

			// The byte order applies to every target of the created source.
			return new MeasurementSource[] { new GenericModbusRtuSource(this, parameters, targets, _bigEndian) };
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}

}
