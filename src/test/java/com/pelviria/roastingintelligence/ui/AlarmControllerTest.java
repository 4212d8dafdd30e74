/*
 * Checks that initializing the alarm system, with no alarms stored on this machine and a server
 * that refuses every call, saves nothing locally. The connection is a dynamic proxy that throws
 * ProcessingException from every method. Storage is registered as a service only around the
 * initialization call. That call runs on the JavaFX thread through FxThread.
 */
package com.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.service.StorageService;
import com.pelviria.roastingintelligence.service.impl.StorageServiceImpl;

import java.lang.reflect.Proxy;
import java.nio.file.Path;

import jakarta.ws.rs.ProcessingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.Version;

class AlarmControllerTest {

	@TempDir
	Path dir;

	@Test
	void alarmsTheServerCouldNotSendAreNotReplacedByTheDefaults() throws Exception {
		AppModel appModel = new AppModel(new Version("1.0"));
		appModel.setDataDirectory(dir.toString());
		// Storage rooted in the fresh temporary directory, so no alarms exist before
		// initialization.
		StorageService storage = new StorageServiceImpl(appModel.getVersion(), dir.toFile(), appModel.getOutboxDirectory());
		// no alarms on this machine yet, and the server can't be reached
		CsarConnection connection = (CsarConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CsarConnection.class }, (proxy, method, args) -> {
					// The handler also receives toString, equals and hashCode calls on the proxy,
					// so those throw as well.
					throw new ProcessingException("Connection refused");
				});
		AlarmController alarmController = new AlarmController();
		RoastingIntelligenceApp.registerService(StorageService.class, storage);
		try {
			// The call runs on the FX thread and blocks until it is done. An exception thrown
			// inside fails the test through the future.
			FxThread.call(() -> {
				alarmController.initializeAlarmSystem(new Preferences(), new SyncService(connection, appModel), connection);
				return null;
			});
		} finally {
			RoastingIntelligenceApp.unregisterService(StorageService.class, storage);
		}

		// nothing is saved, so nothing goes up to replace the server's alarms
		assertNull(storage.loadAlarms());
	}
}
