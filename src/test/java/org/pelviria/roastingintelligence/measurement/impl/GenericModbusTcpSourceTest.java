/*
 * Checks GenericModbusTcpSource against a ModbusDeviceStandIn serving two registers on port 15502.
 * The factory is set up with host, port, a storage format for temperature and for gas, and the
 * register number of each; the first source is opened and must return both values already
 * converted.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ghgande.j2mod.modbus.slave.ModbusSlave;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.stubs.ModbusDeviceStandIn;

class GenericModbusTcpSourceTest {

	@Test
	void readsTheConfiguredRegistersFromTheDevice() throws Exception {
		// Register 10 holds 2053 and register 20 holds 75.
		ModbusSlave device = ModbusDeviceStandIn.serve(false, 15502, Map.of(10, 2053, 20, 75));
		try {
			GenericModbusTcpSourceFactory factory = new GenericModbusTcpSourceFactory();
			// DECIMAL1_16 reads 2053 as 205.3, one decimal place, while INTEGER_16 gives 75 as
			// 75.0.
			factory.setup(Set.of(new SourceParameter("host", String.class, "127.0.0.1"), new SourceParameter("port", String.class, "15502"),
					new SourceParameter("storageFormatTemperature", String.class, "DECIMAL1_16"), new SourceParameter("storageFormatGas", String.class, "INTEGER_16"),
					new SourceParameter("beanTemperatureRegister", String.class, "10"), new SourceParameter("gasRegister", String.class, "20")));
			MeasurementSource source = factory.getMeasurementSources()[0];
			source.open();
			assertEquals(Map.of("beanTemperature", 205.3, "gas", 75.0), source.getValues());
			source.close();
		} finally {
			// The device is closed in finally so the port is released even when an assertion
			// fails.
			device.close();
		}
	}
}
