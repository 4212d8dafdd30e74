/*
 * Checks Phidget1048Source with a bean channel on index 2 and a type K probe. A Board for a
 * TemperatureSensor on the same index is given a value and attached before the source opens; the
 * source must report ready and pass on the board's current value. After detach it must report not
 * ready, have notified its listener twice, first true and then false, and return no values.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.phidget22.Board;
import com.phidget22.TemperatureSensor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Channel;

class Phidget1048SourceTest {

	@Test
	void readsTheBoardTemperatureAndGoesDownOnDetach() throws Exception {
		Phidget1048Source source = (Phidget1048Source) new TemperaturePhidgetSourceFactory().getMeasurementSources()[0];
		Channel channel = new Channel("beanTemperature");
		// Index 2 matches the sensor index passed to Board.of below, which is how the channel
		// finds its reading.
		channel.setIndex(2);
		channel.setSourceFactory(TemperaturePhidgetSourceFactory.class);
		channel.setProbeType(TemperaturePhidgetSourceFactory.TYPE_K);
		source.configure(List.of(channel));
		List<Boolean> states = new CopyOnWriteArrayList<>();
		source.addMeasurementListener(s -> states.add(s.isReady()));

		Board board = Board.of(TemperatureSensor.class, 2);
		board.setValue(201.5);
		board.attach();
		source.open();
		assertTrue(source.isReady());
		assertEquals(Map.of("beanTemperature", 201.5), source.getValues());
		// A new board value is seen on the next read without reopening the source.
		board.setValue(203.0);
		assertEquals(203.0, source.getValue("beanTemperature"));

		board.detach();
		assertFalse(source.isReady());
		assertEquals(List.of(true, false), states);
		assertTrue(source.getValues().isEmpty());
		source.close();
	}
}
