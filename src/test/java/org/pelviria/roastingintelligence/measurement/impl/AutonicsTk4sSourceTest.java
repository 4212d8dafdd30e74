package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.stubs.ModbusDeviceStandIn;

class AutonicsTk4sSourceTest {

	@Test
	void readsTheEnvironmentalTemperatureFromUnit3WithoutAnExhaustChannel(@TempDir Path dir) throws Exception {
		Path roasterEnd = dir.resolve("roaster"), deviceEnd = dir.resolve("device");
		Process cable = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + roasterEnd, "pty,raw,echo=0,link=" + deviceEnd).start();
		try {
			// socat creates the links asynchronously, so this polls until both exist, or stops if
			// socat exits, before either port is opened.
			while (cable.isAlive() && (!Files.exists(roasterEnd) || !Files.exists(deviceEnd))) {
				Thread.sleep(50);
			}
			SerialParameters parameters = new SerialParameters();
			parameters.setPortName(deviceEnd.toString());
			parameters.setStopbits(3);
			parameters.setEncoding("rtu");
			// unit 1 answers 205.3 °C, unit 3 187.5 °C (value, decimal point, Celsius)
			ModbusSlave device = ModbusDeviceStandIn.serve(parameters, Map.of(1000, 2053, 1001, 1));
			SimpleProcessImage unit3 = new SimpleProcessImage(3);
			// 1875 scaled by the one decimal place in register 1001 gives 187.5.
			unit3.addInputRegister(1000, new SimpleInputRegister(1875));
			unit3.addInputRegister(1001, new SimpleInputRegister(1));
			unit3.addInputRegister(1002, new SimpleInputRegister(0));
			// Registering unit 3 on the same slave lets requests for it on the same port reach
			// this image.
			device.addProcessImage(3, unit3);
			try {
				AutonicsTk4sSourceFactory factory = new AutonicsTk4sSourceFactory();
				// Points the factory at the source's end of the cable instead of a real port.
				factory._serialPort = roasterEnd.toString();
				MeasurementSource source = factory.getMeasurementSources()[0];
				source.configure(List.of(new Channel("beanTemperature"), new Channel("environmentalTemperature")));
				source.open();
				// Exact map equality also fails if an exhaust key or any other extra reading
				// appears.
				assertEquals(Map.of("beanTemperature", 205.3, "environmentalTemperature", 187.5), source.getValues());
				source.close();
			} finally {
				// The slave is closed before the cable is destroyed, and each sits in its own
				// finally so socat is stopped even if setup throws.
				device.close();
			}
		} finally {
			cable.destroy();
		}
	}
}
