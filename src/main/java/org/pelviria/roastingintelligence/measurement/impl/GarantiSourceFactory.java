/*
 * Creates a single GarantiSource on the configured serial port with fixed settings: 9600 baud, 8
 * data bits, parity 0 (the None entry in the generic factory's list), 1 stop bit and RTU encoding.
 * Any failure while building is wrapped in an IOException. Both temperature channels are reported
 * in Celsius, and any other name has no unit (null).
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;

public class GarantiSourceFactory extends SerialSourceFactory {

	@Override
	public Unit getUnit(String measureName) {
		if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
			return Unit.CELSIUS;
		}

		return null;
	}

	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		try {
			SerialParameters parameters = new SerialParameters();
			parameters.setPortName(_serialPort);
			parameters.setBaudRate(9600);
			parameters.setDatabits(8);
			parameters.setParity(0);
			parameters.setStopbits(1);
			parameters.setEncoding("rtu");
			parameters.setEcho(false);

			return new MeasurementSource[] { new GarantiSource(this, parameters) };
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}

}
