/*
 * Holds the settings for a generic Siemens S7 controller and builds the source from them.
 * getParameters exposes the slot, data block, storage format and three register numbers. setup
 * parses them back and rejects a configuration that lacks a data block or a bean temperature
 * register. getMeasurementSources then creates one S7 source from these values, so it needs a
 * successful setup first.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.util.Storage;

public class GenericSiemensS7SourceFactory extends NetworkSourceFactory {

	/**
	 * Offers five storage formats, fewer than the Modbus factory.
	 */
	public static final String[] STORAGE_OPTIONS = new String[] {
	    Storage.FLOAT.name(), Storage.INTEGER.name(), Storage.INTEGER_16.name(),
	    Storage.DECIMAL1.name(), Storage.DECIMAL1_16.name() };

    private static final String PARAM_SLOT = "slot";
    private static final String PARAM_DB = "database";
    private static final String PARAM_STORAGE_FORMAT = "storageFormat";
    private static final String PARAM_REGISTER_BEAN = "beanTemperatureRegister";
    private static final String PARAM_REGISTER_EXHAUST = "exhaustTemperatureRegister";
    private static final String PARAM_REGISTER_GAS = "gasRegister";

    protected Integer _slot = 0;
	protected Integer _database;
	private Storage _storage = Storage.FLOAT;
	protected Integer _beanTemperatureRegister;
	protected Integer _exhaustTemperatureRegister;
	protected Integer _gasRegister;

	@Override
	protected String getDefaultIpAddress() {
		return null;
	}

	@Override
	public Set<SourceParameter> getParameters() {
		final Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());
		SourceParameter slotParam = new SourceParameter(PARAM_SLOT, String.class, _slot.toString());
		// Slot choices are limited to 0, 1 and 2.
		slotParam.setOptions(new String[] {"0","1","2"} );
		parameters.add(slotParam);
		parameters.add(new SourceParameter(PARAM_DB, String.class, _database != null ? _database.toString() : null));
		SourceParameter storage = new SourceParameter(PARAM_STORAGE_FORMAT, String.class, _storage.name());
        storage.setOptions(STORAGE_OPTIONS);
        parameters.add(storage);
        parameters.add(new SourceParameter(PARAM_REGISTER_BEAN, String.class,
                _beanTemperatureRegister != null ? _beanTemperatureRegister.toString() : null));
        parameters.add(new SourceParameter(PARAM_REGISTER_EXHAUST, Integer.class,
                _exhaustTemperatureRegister != null ? _exhaustTemperatureRegister.toString() : null));
        parameters.add(new SourceParameter(PARAM_REGISTER_GAS, Integer.class,
                _gasRegister != null ? _gasRegister.toString() : null));
		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(final Set<SourceParameter> parameters) throws Exception {
		super.setup(parameters);
		// The data block and registers are reset so that any left blank stay unset. The slot and
		// storage format keep their earlier values when their parameter is blank.
		_database = null;
		_beanTemperatureRegister = null;
		_exhaustTemperatureRegister = null;
		_gasRegister = null;
		for (final SourceParameter parameter : parameters) {
			// Null or blank values are ignored for every parameter.
			if (parameter.getValue() != null && !StringUtils.isBlank(parameter.getValue())) {
        		if (PARAM_SLOT.equals(parameter.getName())) {
            		_slot = Integer.valueOf(parameter.getValue());
            	} else if (PARAM_DB.equals(parameter.getName())) {
            		_database = Integer.valueOf(parameter.getValue());
            	} else if (PARAM_STORAGE_FORMAT.equals(parameter.getName())) {
            		_storage = Storage.valueOf(parameter.getValue());
            	} else if (parameter.getName().endsWith(PARAM_REGISTER_BEAN) && parameter.getValue().matches("\\d+")) {
            		_beanTemperatureRegister = Integer.parseInt(parameter.getValue());
            	} else if (parameter.getName().endsWith(PARAM_REGISTER_EXHAUST) && parameter.getValue().matches("\\d+")) {
            	    _exhaustTemperatureRegister = Integer.parseInt(parameter.getValue());
            	} else if (parameter.getName().endsWith(PARAM_REGISTER_GAS) && parameter.getValue().matches("\\d+")) {
            	    _gasRegister = Integer.parseInt(parameter.getValue());
            	}
        	}
		}
		if (_slot == null) throw new IllegalArgumentException("Slot required!");
		if (_database == null) throw new IllegalArgumentException("Database required!");
		// Exhaust and gas registers may stay null, and the source then skips those measures.
		if (_beanTemperatureRegister == null) throw new IllegalArgumentException("Register (Bean Temp.) required!");
	}

	@Override
	public Unit getUnit(final String measureName) {
		// Temperatures are always reported in Celsius, since this factory has no unit setting.
		if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName))
		    return Unit.CELSIUS;
		else if ("gas".equals(measureName))
            return Unit.PERCENT;
        return null;
	}

	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		// The bean register is unboxed to int, so calling this without a successful setup throws
		// NullPointerException.
		return new MeasurementSource[]{ new GenericSiemensS7Source(this, _inetAddress, _slot, _database, _storage,
		        _beanTemperatureRegister, _exhaustTemperatureRegister, _gasRegister) };
	}

}
