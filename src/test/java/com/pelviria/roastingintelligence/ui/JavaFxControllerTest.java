package com.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.stubs.CompanyServerStandIn;

class JavaFxControllerTest {

	@TempDir
	Path dir;

	@Test
	void supportTicketIsCreatedWithTheLogFilesPacked() throws Exception {
		Files.createDirectories(dir.resolve("log"));
		Files.writeString(dir.resolve("log/ri.log"), "Roasting started");
		Files.writeString(dir.resolve("log/ri.log.lck"), "");
		Files.writeString(dir.resolve("preferences.json"), "{}");
		CsarConnectionImpl connection = new CsarConnectionImpl(new Version("1.0.0"),
				URI.create("http://localhost:" + CompanyServerStandIn.start(0, "stubs/server-data.json")));
		connection.init("roaster", "roast-demo-7");
		connection.open();
		AppModel appModel = new AppModel(new Version("1.0.0"));
		appModel.setDataDirectory(dir.toString());
		JavaFxController controller = FxThread.call(() -> new JavaFxController(null, new PreferencesStore(null, appModel), appModel, null, connection));

		File zip = dir.resolve("ri.log.zip").toFile();
		controller.packFiles(zip);
		try (ZipFile packed = new ZipFile(zip)) {
			List<String> names = packed.stream().map(ZipEntry::getName).toList();
			assertTrue(names.containsAll(List.of("log/ri.log", "preferences.json")), names.toString());
			assertFalse(names.contains("log/ri.log.lck"));
		}
		assertTrue(connection.createSupportTicket("Chart stops", "After the first crack", zip).toString().endsWith("/helpdesk/ticket/1"));
	}
}
