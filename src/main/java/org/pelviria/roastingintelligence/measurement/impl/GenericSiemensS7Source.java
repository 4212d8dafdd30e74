/*
 * Reads up to three measures from one data block of a Siemens S7 controller, each as four bytes at
 * a configured register. All of them are decoded with one shared storage format. Entries in the
 * register array line up by index with the measure names, and a null entry skips that measure.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.util.Storage;

public class GenericSiemensS7Source extends AbstractSiemensS7Source {

	private static final Log _log = LogFactory.getLog(GiesenPlcSource.class);

	private static final String[] REGISTERS =
        new String[] { "beanTemperature", "exhaustTemperature", "gas" };

	private final int _db;
	private final Storage _storage;
	/**
	 * Index 0 is bean, 1 is exhaust and 2 is gas, matching REGISTERS. Only the bean entry is
	 * always set, because it comes in as an int.
	 */
	private final Integer[] _registers;

    public GenericSiemensS7Source(final MeasurementSourceFactory factory, final InetAddress ipAddress, final int slot,
            final int db, final Storage storage, int beanTempertureRegister, Integer exhaustTemperatureRegister,
            Integer gasRegister) {
		super(factory, ipAddress, slot);
		_db = db;
		_storage = storage;
		_registers = new Integer[] { beanTempertureRegister, exhaustTemperatureRegister, gasRegister };
	}

	@Override
	public Map<String, Double> getValues() {
		if (isReady()) {
			final Map<String, Double> values = new HashMap<String, Double>();
			try {
				// An exception on any read ends the loop, but the measures read before it are
				// still returned.
				for (int i = 0; i < _registers.length; i++) {
	                if (_registers[i] != null) {
	    				final byte[] buffer = new byte[4];
	    				// area 132: read 4 bytes from the configured data block
	    				final int errorCode = _client.ReadArea(132, _db, _registers[i], buffer.length, buffer);
	    				// The error code is checked before the buffer is decoded.
	    				handleError(errorCode, buffer);

	    				double value = _storage.extractS7(buffer);
	    				values.put(REGISTERS[i], value);
	                }
				}
			} catch (Exception ex) {
				_log.error("Error reading from PLC DB " + _db, ex);
			}
			return values;
		}
		return Collections.emptyMap();
	}

}
