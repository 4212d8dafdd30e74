/*
 * Checks GiesenPlcSource against an S7 PLC on the local host through a second moka7 client. Each
 * test opens the source through its factory with only the host set, then connects the second
 * client; afterwards both are closed. One test writes measurements into DB 4 and reads them
 * through the source; the other writes gas control through the source, reads the raw DB 2 value
 * and then writes 0 to check the auto-mode case.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import net.sourceforge.snap7.moka7.S7;
import net.sourceforge.snap7.moka7.S7Client;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

class GiesenPlcSourceTest {

	private static final String HOST = "127.0.0.1";

	/**
	 * A separate client with its own connection, used to write and read the PLC memory the source
	 * works with.
	 */
	private final S7Client _plc = new S7Client();
	private GiesenPlcSource _source;

	@BeforeEach
	void connect() throws Exception {
		GiesenPlcSourceFactory factory = new GiesenPlcSourceFactory();
		Set<SourceParameter> parameters = factory.getParameters();
		// Only host is changed; the other parameters keep the defaults the factory returns.
		parameters.stream().filter(p -> "host".equals(p.getName())).findFirst().get().setValue(HOST);
		factory.setup(parameters);
		_source = (GiesenPlcSource) factory.getMeasurementSources()[0];
		_source.open();
		// ConnectTo returns 0 when the connection succeeds.
		assertEquals(0, _plc.ConnectTo(HOST, 0, 0));
	}

	@AfterEach
	void disconnect() throws Exception {
		_source.close();
		_plc.Disconnect();
	}

	@Test
	void readsTheMeasurementsAnotherClientWrote() {
		// DB 4 holds floats at offsets 6 and 10 and 16-bit values at 18 and 22; the buffer is 44
		// bytes.
		byte[] db4 = new byte[44];
		S7.SetFloatAt(db4, 6, 231.5f);
		S7.SetFloatAt(db4, 10, 198.25f);
		S7.SetShortAt(db4, 18, 60);
		S7.SetShortAt(db4, 22, 48);
		assertEquals(0, _plc.WriteArea(S7.S7AreaDB, 4, 0, db4.length, db4));

		// Offset 6 reads as exhaust temperature, 10 as bean temperature, 18 as gas and 22 as drum
		// speed.
		Map<String, Double> values = _source.getValues();
		assertEquals(231.5, values.get("exhaustTemperature"));
		assertEquals(198.25, values.get("beanTemperature"));
		assertEquals(60.0, values.get("gas"));
		assertEquals(48.0, values.get("drumSpeed"));
	}

	@Test
	void writesGasControlShiftedPastTheAutoModeValue() {
		// Asking for 40 stores 41 in DB 2 at offset 14, one above the requested value.
		_source.setValue("gasControl", 40.0);

		byte[] db2 = new byte[2];
		assertEquals(0, _plc.ReadArea(S7.S7AreaDB, 2, 14, db2.length, db2));
		assertEquals(41, S7.GetShortAt(db2, 0));
		// Reading back gives 40 again, so the source subtracts the same one when it reads.
		assertEquals(40.0, _source.getValues().get("gasControl"));

		// A raw 0 is what the source treats as auto mode, checked through valueIndicatesAutoMode.
		S7.SetShortAt(db2, 0, 0);
		assertEquals(0, _plc.WriteArea(S7.S7AreaDB, 2, 14, db2.length, db2));
		double gasControl = _source.getValues().get("gasControl");
		assertTrue(_source.valueIndicatesAutoMode("gasControl", gasControl));
	}
}
