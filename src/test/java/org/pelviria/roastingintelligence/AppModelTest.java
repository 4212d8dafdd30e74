/*
 * Checks how demo mode and the server URI decide whether AppModel uses a read-only connection. The
 * first test saves a roast to the outbox, points the prediction URL at CompanyServerStandIn and
 * runs a blocking upload through ReadOnlyConnection, then checks that the roast got a lot tag,
 * counts as synced and left the outbox. The second shows that demo mode is read-only only while
 * the URI is the default one.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.ReadOnlyConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.stubs.CompanyServerStandIn;

class AppModelTest {

	@TempDir
	Path dir;

	@Test
	void demoRoastIsTakenByTheReadOnlyConnectionWithoutReachingTheServer() throws Exception {
		Version version = new Version("1.0");
		AppModel appModel = new AppModel(version);
		// Demo mode alone is enough to switch to the read-only connection while the URI has not
		// been changed.
		appModel.setDemoMode(true);
		assertTrue(appModel.isReadOnlyConnection());
		appModel.setDataDirectory(dir.toString());
		// The persister writes into the outbox and sent folders that AppModel derives from the
		// data directory, so setDataDirectory has to come first.
		FilePersister persister = new FilePersister(version, appModel.getOutboxDirectory(), appModel.getSentDirectory());
		appModel.setRoastPersister(persister);
		Roast roast = new Roast();
		roast.setStartDate(new Date(1_700_000_000_000L));
		File roastFile = persister.saveNew(roast);
		appModel.addRecentRoast(roast);
		// The value returned by CompanyServerStandIn.start is used as the port of the prediction
		// URL.
		System.setProperty("org.pelviria.roastingintelligence.predictionUrl", "http://localhost:" + CompanyServerStandIn.start(0, "stubs/server-data.json"));
		SyncService syncService = new SyncService(new ReadOnlyConnection(version, appModel.getUri()), appModel);

		syncService.uploadRoastsBlocking();
		syncService.shutdown();

		// The lot tag comes from the data the connection serves, not from the roast itself.
		assertEquals("PR-0001", roast.getLot().getIdTag());
		assertTrue(roast.isSynced());
		// The file counts as gone once the upload succeeds, because the roast is moved out of the
		// outbox.
		assertFalse(roastFile.exists());
	}

	@Test
	void demoModeIsReadOnlyOnlyAgainstTheDefaultServer() throws Exception {
		AppModel appModel = new AppModel(new Version("1.0"));
		assertFalse(appModel.isReadOnlyConnection());
		appModel.setDemoMode(true);
		// Any URI other than the default turns read-only off again, even with demo mode still on.
		appModel.setUri(URI.create("http://localhost:8080"));
		assertFalse(appModel.isReadOnlyConnection());
	}
}
