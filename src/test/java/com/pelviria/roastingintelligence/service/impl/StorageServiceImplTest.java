/*
 * Checks that the storage service reads back what it writes: alarms, preferences split into
 * general and machine parts, and the data cache synchronised from a local HTTP server. Each test
 * works in its own temporary directory with an outbox folder inside it.
 */
package com.pelviria.roastingintelligence.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmTargetDirection;
import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.stubs.CompanyServerStandIn;
import org.pelviria.roastingintelligence.tasks.DataLoader;

class StorageServiceImplTest {

	@TempDir
	Path dir;

	@Test
	void savedAlarmsAreLoadedBack() throws Exception {
		StorageServiceImpl storageService = storageService();
		// Two alarms of different kinds with non-default settings, so each field compared after
		// loading has a value to lose.
		Alarm measureAlarm = Alarm.measureAlarmBuilder(AlarmTriggeringPhase.BETWEEN_BATCHES, "exhaustTemperature", new Measure(180.0, Unit.CELSIUS))
				.withTargetDirection(AlarmTargetDirection.HIGHER).withVisualFeedbackColor(new Color(0x2080c0)).build();
		Alarm eventAlarm = Alarm.eventAlarmBuilder(AlarmTriggeringPhase.ROASTING, "firstCrack").withTimeOffset(45, TimeUnit.SECONDS)
				.withVisualFeedback(false).withEnabled(false).build();

		storageService.saveAlarms(List.of(measureAlarm, eventAlarm));
		List<Alarm> loaded = storageService.loadAlarms();

		// Alarms come back in the order saved.
		assertEquals(2, loaded.size());
		assertSameAlarm(measureAlarm, loaded.get(0));
		assertSameAlarm(eventAlarm, loaded.get(1));
		assertEquals(180.0, loaded.get(0).getTargetMeasure().getAmount());
		assertEquals(Unit.CELSIUS, loaded.get(0).getTargetMeasure().getUnit());
		// Saving also writes the alarms file into the outbox.
		assertTrue(dir.resolve("outbox/alarms.json").toFile().isFile());
	}

	@Test
	void savedPreferencesAreLoadedBackWithTheMachineConfigurationApart() throws Exception {
		StorageServiceImpl storageService = storageService();
		Preferences preferences = new Preferences();
		preferences.setRor(30);
		preferences.setWeightUnit(Unit.LB);
		preferences.setSelectedMachineId(2L);
		// Machine id and channels belong to the machine part; ror and weight unit belong to the
		// general part.
		preferences.setChannels(List.of(new Channel("beanTemperature")));

		storageService.savePreferences(preferences);
		Preferences loaded = storageService.loadPreferences();
		Preferences machine = storageService.loadMachinePreferences();

		assertEquals(30, loaded.getRor());
		assertEquals(Unit.LB, loaded.getWeightUnit());
		// The general part holds no channels, and the machine part keeps a ror of 60 rather than
		// the saved 30, so each part keeps only its own settings.
		assertTrue(loaded.getChannels().isEmpty());
		assertEquals(2L, machine.getSelectedMachineId());
		assertEquals("beanTemperature", machine.getChannels().iterator().next().getName());
		assertEquals(60, machine.getRor());
	}

	@Test
	void dataCacheWrittenAtExitIsLoadedBackAtTheNextStart() throws Exception {
		URI uri = URI.create("http://localhost:" + CompanyServerStandIn.start(0, "stubs/server-data.json"));
		System.setProperty("org.pelviria.roastingintelligence.predictionUrl", uri.toString());
		CsarConnectionImpl connection = new CsarConnectionImpl(new Version("1.0"), uri);
		connection.init("roaster", "roast-demo-7");
		connection.open();
		AppModel appModel = new AppModel(new Version("1.0"));
		// Loads machine 1's data from the server into the app model.
		new DataLoader(connection, 1L, appModel).run();
		Data synced = appModel.getData();

		// Saving and loading go through separate service instances, so the load has to come from
		// the written cache.
		storageService().saveDataCache(synced);
		Data loaded = storageService().loadDataCache();

		// Compares names, keys and sizes rather than whole objects, and compares the workers as
		// lists, so their order must survive too.
		assertEquals("Demo roaster", loaded.getMachines().get(1L).getName());
		assertEquals(synced.getProfiles().get(1L).getName(), loaded.getProfiles().get(1L).getName());
		assertEquals(synced.getReferences().get(1L).getEndWeight().getAmount(), loaded.getReferences().get(1L).getEndWeight().getAmount());
		assertEquals(synced.getLots().keySet(), loaded.getLots().keySet());
		assertEquals(synced.getAnalyses().keySet(), loaded.getAnalyses().keySet());
		assertEquals(synced.getGoals().get(1L).size(), loaded.getGoals().get(1L).size());
		assertEquals(List.copyOf(synced.getWorkers()), List.copyOf(loaded.getWorkers()));
	}

	private StorageServiceImpl storageService() {
		// Creates the outbox directory before the service is built on it.
		File outbox = dir.resolve("outbox").toFile();
		outbox.mkdirs();
		return new StorageServiceImpl(new Version("1.0"), dir.toFile(), outbox);
	}

	/**
	 * Compares alarms field by field; the test checks the target measure separately.
	 */
	private static void assertSameAlarm(Alarm expected, Alarm actual) {
		assertEquals(expected.getId(), actual.getId());
		assertEquals(expected.getType(), actual.getType());
		assertEquals(expected.getTrigger(), actual.getTrigger());
		assertEquals(expected.getTriggeringPhase(), actual.getTriggeringPhase());
		assertEquals(expected.getTargetDirection(), actual.getTargetDirection());
		assertEquals(expected.getTimeOffset(), actual.getTimeOffset());
		assertEquals(expected.getAudibleFeedback(), actual.getAudibleFeedback());
		assertEquals(expected.isVisualFeedback(), actual.isVisualFeedback());
		assertEquals(expected.getVisualFeedbackColor(), actual.getVisualFeedbackColor());
		assertEquals(expected.isEnabled(), actual.isEnabled());
	}
}
