/*
 * Checks that a replayer following the reference roast's gasControl curve writes the reference's
 * next gas value to a simulated device once the live roast's elapsed time gets close to the step.
 * A simulator factory is registered as a service for the length of the test, and its first source
 * is configured with one gas channel. The reference is 61 seconds long, and its gas steps from 60
 * to 80 at 30 s. The replayer is run twice against live data that grows by one second.
 */
package com.pelviria.roastingintelligence.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.util.model.Unit;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSource;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.Version;

class RoastReplayerTest {

	/**
	 * Fixed roast start in epoch milliseconds. Live samples are placed at offsets from it, so the
	 * elapsed time is exact.
	 */
	private static final long START = 1_700_000_000_000L;

	@Test
	void referenceGasChangeIsWrittenToTheSimulatorWhenTheRoastReachesItsTime() throws Exception {
		DeviceSimulatorSourceFactory factory = new DeviceSimulatorSourceFactory();
		// Registered only for this test and removed again in finally, so later tests never find
		// this factory.
		RoastingIntelligenceApp.registerService(DeviceSimulatorSourceFactory.class, factory);
		try {
			Channel gas = new Channel("gasControl");
			gas.setSourceFactory(DeviceSimulatorSourceFactory.class);
			gas.setProbeType("Default");
			DeviceSimulatorSource simulator = (DeviceSimulatorSource) factory.getMeasurementSources()[0];
			simulator.configure(List.of(gas));
			Roast reference = new Roast();
			Curve beanCurve = new Curve(Unit.CELSIUS);
			Curve gasCurve = new Curve(Unit.PERCENT);
			for (long second = 0; second <= 60; second++) {
				// There is one sample per second from 0 to 60 s, keyed in milliseconds. The bean
				// curve falls linearly from 200 to 140.
				beanCurve.put(second * 1000, 200.0 - second);
				// Gas is 60 for seconds 0 to 29 and 80 from 30 s on, so the only change sits at
				// 30000 ms.
				gasCurve.put(second * 1000, second < 30 ? 60.0 : 80.0);
			}
			reference.getCurves().put("beanTemperature", beanCurve);
			reference.getCurves().put("gasControl", gasCurve);
			AppModel appModel = new AppModel(new Version("1.0"));
			RoastingModel roastingModel = new RoastingModel(appModel.getPreferences(), appModel.getData(), List.of(gas));
			roastingModel.setStartDate(new Date(START));
			RoastReplayer replayer = new RoastReplayer("gasControl", "gasControl", simulator, roastingModel, reference, WriteCommand::run);

			roastingModel.put(gas, new Date(START + 28_000L), 60.0);
			replayer.run();
			// At 28 s elapsed the device still reads 0.0, so nothing has been written yet.
			assertEquals(0.0, simulator.getValue("gasControl"));
			roastingModel.put(gas, new Date(START + 29_000L), 60.0);
			replayer.run();
			// One second later, at 29 s, the 80 from the 30 s step is already on the device.
			assertEquals(80.0, simulator.getValue("gasControl"));
		} finally {
			RoastingIntelligenceApp.unregisterService(DeviceSimulatorSourceFactory.class, factory);
		}
	}
}
