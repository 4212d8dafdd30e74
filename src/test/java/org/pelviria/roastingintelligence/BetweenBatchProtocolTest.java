/*
 * Runs two roasts with a between-batch log recorded in the gap and checks that the upload stores
 * the log on the server with both batches linked. The demo measurement source reads its file from
 * user.home, so the test copies that file into the temp folder and points user.home there,
 * restoring it and the registered factory in finally. The connection is wrapped so that its first
 * schedule update fails, which leaves the first roast in the outbox until a second RoastUploader
 * run sends it again. The log is then read back by the lot of the next roast.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.util.model.Unit;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.stubs.CompanyServerStandIn;
import org.pelviria.roastingintelligence.tasks.RoastUploader;
import org.pelviria.roastingintelligence.util.RoastFilters;

class BetweenBatchProtocolTest {

	/**
	 * Start time in epoch milliseconds shared by both roasts and the log; the other times in the
	 * test are offsets from it.
	 */
	private static final long START = 1_700_000_000_000L;

	@TempDir
	Path dir;

	/**
	 * The same channel instance is used for both roasts and the between-batch samples, so all
	 * three write under the name beanTemperature.
	 */
	private final Channel bean = new Channel("beanTemperature");

	@Test
	void logRecordedBetweenTwoRoastsIsStoredOnTheServerWithBothBatches() throws Exception {
		URI uri = URI.create("http://localhost:" + CompanyServerStandIn.start(0, "stubs/server-data.json"));
		// CsarConnectionImpl reads the prediction URL once, so whichever test loads it first names it
		System.setProperty("org.pelviria.roastingintelligence.predictionUrl", uri.toString());
		String home = System.getProperty("user.home");
		// DemoSourceFactory.DEMO_FILE is resolved against the working directory for the copy, and
		// the copy must exist before user.home is switched.
		Files.copy(Path.of(DemoSourceFactory.DEMO_FILE), dir.resolve(DemoSourceFactory.DEMO_FILE));
		System.setProperty("user.home", dir.toString());
		DemoSourceFactory factory = new DemoSourceFactory();
		RoastingIntelligenceApp.registerService(DemoSourceFactory.class, factory);
		try {
			AppModel appModel = new AppModel(new Version("1.0"));
			appModel.setDataDirectory(dir.toString());
			FilePersister persister = new FilePersister(appModel.getVersion(), appModel.getOutboxDirectory(), appModel.getSentDirectory());
			appModel.setRoastPersister(persister);
			// The channel is wired to the demo factory registered above, so the roasting models
			// find a source for it.
			bean.setSourceFactory(DemoSourceFactory.class);
			bean.setProbeType("Demo");
			appModel.getPreferences().setChannels(List.of(bean));
			RoastingManager manager = new RoastingManager();
			manager.setRoastPersister(persister);

			// The first roast covers the start time up to 600 s after it.
			Roast previous = roast(manager, appModel, START);
			// The log starts 601 s after the start, one second after the first roast ends.
			BetweenBatchModel betweenBatch = new BetweenBatchModel(appModel, new Date(START + 601_000L));
			// 120 samples one second apart, falling 0.5 per second: the last one, at second 119,
			// is 220 − 59.5 = 160.5.
			for (int second = 0; second < 120; second++) {
				betweenBatch.put(bean, new Date(START + 601_000L + second * 1000L), 220.0 - second * 0.5);
			}
			manager.updateBetweenBatchLog(appModel.getBetweenBatchLog(), betweenBatch);
			// The next roast starts at +721 s, one second after the last log sample at +720 s.
			Roast next = roast(manager, appModel, START + 721_000L);

			// the first roast was made from schedule 301
			previous.setScheduledId(301L);
			List<String> scheduleUpdates = new ArrayList<>();
			// Every schedule update is recorded as id, done flag and lot id, and the first one
			// throws, so the first upload of the earlier roast fails at this step.
			CsarConnectionImpl connection = new CsarConnectionImpl(new Version("1.0.0"), uri) {
				@Override
				public synchronized boolean updateScheduled(Scheduled scheduled, Lot roastedLot) {
					scheduleUpdates.add(scheduled.getId() + " " + scheduled.isDone() + " " + roastedLot.getId());
					if (scheduleUpdates.size() == 1) {
						throw new RuntimeException("503 Service Unavailable on updating scheduled " + scheduled.getId());
					}
					return super.updateScheduled(scheduled, roastedLot);
				}
			};
			connection.init("roaster", "roast-demo-7");
			connection.open();
			// Each run takes the outbox files as they are at that moment, so the second run sees
			// only what the first one left.
			new RoastUploader(appModel, connection, persister, persister.getFilesToUpload(RoastFilters.FILE_FILTER)).run();
			// the server failed the schedule update, so that roast stays in the outbox and the next upload sends it again
			assertEquals(1, persister.getFilesToUpload(RoastFilters.FILE_FILTER).length);
			new RoastUploader(appModel, connection, persister, persister.getFilesToUpload(RoastFilters.FILE_FILTER)).run();

			assertEquals(0, persister.getFilesToUpload(RoastFilters.FILE_FILTER).length);
			// Both attempts send schedule 301 as done with the lot of the earlier roast, so the
			// retry repeats the same update instead of skipping it.
			assertEquals(List.of("301 true " + previous.getLot().getId(), "301 true " + previous.getLot().getId()), scheduleUpdates);

			List<BetweenBatchLog> logs = List.copyOf(connection.getBetweenBatchLogs(List.of(next.getLot().getId())));
			assertEquals(1, logs.size());
			// The log names the earlier roast's lot as its previous batch, while it is looked up
			// by the lot of the next roast.
			assertEquals(previous.getLot().getId(), logs.get(0).getPreviousBatch());
			assertEquals(START + 601_000L, logs.get(0).getStartDate().getTime());
			Curve curve = logs.get(0).getCurves().get("beanTemperature");
			// Curve keys are milliseconds from the log start, so 0 is the first sample and 119,000
			// the last.
			assertEquals(220.0, curve.get(0L));
			assertEquals(160.5, curve.get(119_000L));
		} finally {
			System.setProperty("user.home", home);
			RoastingIntelligenceApp.unregisterService(DemoSourceFactory.class, factory);
		}
	}

	/**
	 * Records a 12 kg roast on machine 1 with 601 samples rising 0.2 per second, from 100 at
	 * second 0 to 220 at second 600, then finalizes it with an end weight of 10.2 and adds it to
	 * the recent roasts.
	 */
	private Roast roast(RoastingManager manager, AppModel appModel, long start) {
		RoastingModel model = new RoastingModel(appModel.getPreferences(), appModel.getData(), appModel.getActiveChannels());
		model.getRoast().setMachine(1L);
		model.getRoast().setStartWeight(new Measure(12.0, Unit.KG));
		model.setStartDate(new Date(start));
		for (int second = 0; second <= 600; second++) {
			model.put(bean, new Date(start + second * 1000L), 100.0 + second * 0.2);
		}
		model.setEndDate(new Date(start + 600_000L));
		Roast roast = manager.finalizeRoasting(appModel, model, 10.2, null);
		appModel.addRecentRoast(roast);
		return roast;
	}
}
