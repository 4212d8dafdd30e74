/*
 * Checks SyncService uploads against a CsarConnection built as a dynamic proxy. Each test saves
 * one roast to the outbox in setUp and registers a listener that records the counts passed to
 * roastsUploaded. On success the roast gets lot 4711, counts as synced, moves from outbox to sent
 * and the count is 1; when the proxy throws, the file stays, nothing reaches sent and the count is
 * -1. The service is shut down after every test.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.Data;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.FilePersister;

class SyncServiceTest {

	@TempDir
	Path dir;

	/**
	 * Roasts passed to finishRoast, in call order.
	 */
	private final List<Roast> finishedOnServer = new ArrayList<>();
	/**
	 * Each value passed to roastsUploaded, so a test can check both the count and how often it was
	 * reported.
	 */
	private final List<Integer> uploadCounts = new ArrayList<>();
	private boolean serverReachable = true;

	/** The server side of the sync: it gives the roast a lot and takes it, unless it can't be reached. */
	private final CsarConnection connection = (CsarConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { CsarConnection.class }, (proxy, method, args) -> {
				// Checked before the method name, so once it is false every call on the connection
				// throws.
				if (!serverReachable) {
					throw new IllegalStateException("Server not reachable");
				}
				switch (method.getName()) {
				// startRoast puts lot id 4711 on the roast's own lot and returns that lot.
				case "startRoast":
					((Roast) args[0]).getLot().setId(4711L);
					return ((Roast) args[0]).getLot();
				case "finishRoast":
					finishedOnServer.add((Roast) args[0]);
					return null;
				// Any call other than these two fails, so an unexpected server call shows up as an
				// error.
				default:
					throw new UnsupportedOperationException(method.getName());
				}
			});

	private AppModel appModel;
	private SyncService syncService;
	private Roast roast;
	private File roastFile;

	@BeforeEach
	void setUp() throws Exception {
		Version version = new Version("1.0");
		appModel = new AppModel(version);
		appModel.setDataDirectory(dir.toString());
		FilePersister persister = new FilePersister(version, appModel.getOutboxDirectory(), appModel.getSentDirectory());
		appModel.setRoastPersister(persister);
		// Only roastsUploaded records anything; the other callbacks are left empty.
		appModel.addCsarDataListener(new CsarDataListener() {

			@Override
			public void tasksReceived(Collection<WorkerTask> workerTasks) {
			}

			@Override
			public void dataReceived(Data data) {
			}

			@Override
			public void roastsUploaded(int count) {
				uploadCounts.add(count);
			}
		});
		roast = new Roast();
		roast.setStartDate(new Date(1_700_000_000_000L));
		// The saved file is kept so the tests can check whether it is still in the outbox.
		roastFile = persister.saveNew(roast);
		appModel.addRecentRoast(roast);
		syncService = new SyncService(connection, appModel);
	}

	@AfterEach
	void tearDown() {
		syncService.shutdown();
	}

	@Test
	void roastInOutboxIsUploadedAndMovedToSent() throws Exception {
		syncService.uploadRoastsBlocking();

		assertEquals(List.of(roast), finishedOnServer);
		assertEquals(4711L, roast.getLot().getId());
		assertTrue(roast.isSynced());
		assertFalse(roastFile.exists());
		assertTrue(new File(appModel.getSentDirectory(), roastFile.getName()).isFile());
		assertEquals(List.of(1), uploadCounts);
	}

	@Test
	void roastStaysInOutboxWhenTheUploadFails() throws Exception {
		serverReachable = false;

		syncService.uploadRoastsBlocking();

		assertTrue(roastFile.isFile());
		assertFalse(roast.isSynced());
		assertEquals(0, appModel.getSentDirectory().list().length);
		// A failed upload is reported as -1, not as 0.
		assertEquals(List.of(-1), uploadCounts);
	}
}
