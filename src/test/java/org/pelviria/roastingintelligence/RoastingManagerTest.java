/*
 * Runs one roast end to end with the demo measurement source and checks the file that reaches the
 * outbox. The test starts the JavaFX platform, points user.home at a temp folder that holds the
 * demo file, registers the manager and the demo factory, and builds a persister and an AppModel
 * with one machine and one bean channel. It then starts roasting, waits for the FX thread, feeds
 * 300 one-second samples, adds a first-crack comment, stops and finalizes the roast. The saved
 * file is loaded back to check the curve, the event time and the end weight; user.home and both
 * services are restored in finally.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.FilePersister;

class RoastingManagerTest {

	@TempDir
	Path dir;

	@Test
	void demoRoastIsRecordedWithCurvesAndSavedToTheOutbox() throws Exception {
		// Platform.startup throws IllegalStateException when the toolkit is already running in
		// this JVM, which happens when another test started it first, so that case is ignored.
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		String home = System.getProperty("user.home");
		Files.copy(Path.of(DemoSourceFactory.DEMO_FILE), dir.resolve(DemoSourceFactory.DEMO_FILE));
		System.setProperty("user.home", dir.toString());
		DemoSourceFactory factory = new DemoSourceFactory();
		RoastingManager manager = new RoastingManager();
		try {
			// Both services are registered before startRoasting, because the roasting code can
			// look them up through RoastingIntelligenceApp.
			RoastingIntelligenceApp.registerService(RoastingManager.class, manager);
			RoastingIntelligenceApp.registerService(DemoSourceFactory.class, factory);
			File outbox = Files.createDirectory(dir.resolve("outbox")).toFile();
			FilePersister persister = new FilePersister(new Version("1.0"), outbox, Files.createDirectory(dir.resolve("sent")).toFile());
			manager.setRoastPersister(persister);

			AppModel appModel = new AppModel(new Version("1.0"));
			appModel.setRoastPersister(persister);
			// Machine 1 has a capacity of 15 kg and is selected below, so the 12 kg start weight
			// is within it.
			appModel.getData().getMachines().put(1L, new Machine(1L, "coffee.roasting", "Drum", "Demo roaster", new Measure(15.0, Unit.KG)));
			Preferences preferences = appModel.getPreferences();
			preferences.setSelectedMachineId(1L);
			Channel bean = new Channel("beanTemperature");
			bean.setSourceFactory(DemoSourceFactory.class);
			bean.setProbeType("Demo");
			preferences.setChannels(List.of(bean));

			// The test keeps its own handle on the first demo source and configures it for the
			// bean channel, so it can read values from it directly.
			MeasurementSource source = factory.getMeasurementSources()[0];
			source.configure(List.of(bean));
			RoastingModel model = manager.startRoasting(appModel, null, 12.0, new RoastingAnalyzerListener() {
				public void startDetected(RoastingModel roastingModel, Date startDate) {
				}
				public void truningPointDetected(RoastingModel roastingModel, Date date) {
					roastingModel.setTurningPoint(date);
				}
				public void endDetected(RoastingModel roastingModel, Date endDate) {
				}
			});
			// Platform.runLater runs tasks in the order they are posted, so once this latch counts
			// down, anything startRoasting queued on the FX thread before it has run.
			CountDownLatch forced = new CountDownLatch(1);
			Platform.runLater(forced::countDown);
			assertTrue(forced.await(5, TimeUnit.SECONDS));
			long start = model.getStartDate().getTime();
			// Samples are one second apart from the model's start date, and each one is the demo
			// source's current bean temperature.
			for (int second = 0; second < 300; second++) {
				model.put(bean, new Date(start + second * 1000L), source.getValues().get("beanTemperature"));
			}
			// The comment at 240,000 ms carries the firstCrack key, which becomes an event time in
			// the saved roast.
			model.addComment(new RoastingComment(240000L, "firstCrack", null));
			// The turning point is expected near 60 s after the start, within 5 s either way.
			assertEquals(start + 60000L, model.getTurningPoint().getTime(), 5000L);
			manager.stopRoasting(model);
			manager.finalizeRoasting(appModel, model, 10.2, "demo");

			File[] saved = outbox.listFiles();
			assertEquals(1, saved.length);
			Roast roast = persister.load(saved[0]);
			Map<Long, Double> curve = roast.getCurves().get("beanTemperature");
			// The curve is keyed by milliseconds from the start, so key 0 holds the first sample.
			assertEquals(180.0, curve.get(0L));
			// At least 299 of the 300 samples must survive into the saved curve.
			assertTrue(curve.size() >= 299);
			assertEquals(240000L, roast.getEventTimes().get("firstCrack"));
			assertEquals(10.2, roast.getEndWeight().getAmount());
		} finally {
			System.setProperty("user.home", home);
			RoastingIntelligenceApp.unregisterService(DemoSourceFactory.class, factory);
			RoastingIntelligenceApp.unregisterService(RoastingManager.class, manager);
		}
	}
}
