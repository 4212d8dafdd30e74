/*
 * Checks that AlarmUploader, run once over a temporary data directory, sends the outbox's
 * alarms.json to the connection and sends it again when a newer version replaces the file during
 * the first upload. The connection is a dynamic proxy that records the first argument of every
 * call made on it, so the test sees exactly which strings were sent and in what order.
 */
package org.pelviria.roastingintelligence.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.Version;

class AlarmUploaderTest {

	private static final String EMPTY = "{\"version\":\"1.0\",\"alarms\":[]}";
	private static final String NEWER = "{\"version\":\"1.0\",\"alarms\":[{\"trigger\":\"firstCrack\"}]}";

	@TempDir
	Path dir;

	@Test
	void alarmsSavedDuringTheUploadAreKeptAndUploadedToo() throws Exception {
		AppModel appModel = new AppModel(new Version("1.0"));
		appModel.setDataDirectory(dir.toString());
		// The outbox directory has to be created first, because Files.writeString fails when the
		// parent directory does not exist and a fresh temporary directory is empty.
		Path alarmsFile = Files.createDirectories(appModel.getOutboxDirectory().toPath()).resolve("alarms.json");
		Files.writeString(alarmsFile, EMPTY);
		List<String> uploaded = new ArrayList<>();
		// a newer save replaces the file while the first content is on its way to the server
		CsarConnection connection = (CsarConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CsarConnection.class }, (proxy, method, args) -> {
					uploaded.add((String) args[0]);
					// The file is rewritten on the first call only, so the expected record is
					// EMPTY followed by NEWER, with no third upload.
					if (uploaded.size() == 1) {
						Files.writeString(alarmsFile, NEWER);
					}
					return null;
				});

		new AlarmUploader(appModel, connection).run();

		assertEquals(List.of(EMPTY, NEWER), uploaded);
	}
}
