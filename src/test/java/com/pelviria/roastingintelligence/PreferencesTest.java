/*
 * Checks that a machine's channel and source settings survive a round trip: they are saved
 * locally, uploaded to a local HTTP server, downloaded again for the same machine and read back.
 * The test passes when the downloaded channel keeps its source factory and the port parameter
 * keeps the value set before saving.
 */
package com.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.roastingintelligence.service.impl.StorageServiceImpl;

import java.io.StringReader;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusTcpSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.stubs.CompanyServerStandIn;

class PreferencesTest {

	@TempDir
	Path dir;

	@Test
	void machineConfigurationSavedAndUploadedSetsUpTheSourceWhenTheMachineIsLoadedAgain() throws Exception {
		// Starts the local server on a free port, serving the stub data file, and points the
		// prediction URL property at it.
		URI uri = URI.create("http://localhost:" + CompanyServerStandIn.start(0, "stubs/server-data.json"));
		System.setProperty("org.pelviria.roastingintelligence.predictionUrl", uri.toString());
		GenericModbusTcpSourceFactory factory = new GenericModbusTcpSourceFactory();
		// Registers the source factory for this test only; the finally block unregisters it even
		// when an assertion fails.
		RoastingIntelligenceApp.registerService(MeasurementSourceFactory.class, factory);
		try {
			Version version = new Version("1.0");
			AppModel appModel = new AppModel(version);
			appModel.setDataDirectory(dir.toString());
			appModel.setRoastPersister(new FilePersister(version, appModel.getOutboxDirectory(), appModel.getSentDirectory()));
			Preferences preferences = appModel.getPreferences();
			preferences.setSelectedMachineId(2L);
			Channel channel = new Channel("beanTemperature");
			channel.setSourceFactory(GenericModbusTcpSourceFactory.class);
			preferences.setChannels(List.of(channel));
			// Merging with the factory yields its source parameters. The port among them is set to
			// 1502 so the value can be recognised after the round trip.
			Set<SourceParameter> parameters = preferences.merge(factory);
			port(parameters).setValue("1502");
			preferences.setSourceConfigurations(Map.of(GenericModbusTcpSourceFactory.class.getSimpleName(), parameters));

			new StorageServiceImpl(version, dir.toFile(), appModel.getOutboxDirectory()).savePreferences(preferences);
			SyncService syncService = new SyncService(login(uri, version), appModel);
			// Uploads blocking, so the saved preferences reach the server before the shutdown and
			// the download below.
			syncService.uploadRoastsBlocking();
			syncService.shutdown();
			// A second connection reads the preferences of machine 2, the one selected above.
			Preferences loaded = new JsonReader().readPreferences(new StringReader(login(uri, version).loadPreferences(2L)));

			assertEquals(GenericModbusTcpSourceFactory.class, loaded.getChannels().iterator().next().getSourceFactory());
			assertEquals("1502", port(loaded.merge(factory)).getValue());
		} finally {
			RoastingIntelligenceApp.unregisterService(MeasurementSourceFactory.class, factory);
		}
	}

	private static SourceParameter port(Set<SourceParameter> parameters) {
		// Fails the test with NoSuchElementException when no parameter is named port.
		return parameters.stream().filter(p -> p.getName().equals("port")).findFirst().orElseThrow();
	}

	private static CsarConnectionImpl login(URI uri, Version version) {
		// Each call opens its own logged-in connection.
		CsarConnectionImpl connection = new CsarConnectionImpl(version, uri);
		connection.init("roaster", "roast-demo-7");
		connection.open();
		return connection;
	}
}
