package com.pelviria.roastingintelligence.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmTargetDirection;
import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.remote.Version;

class StorageServiceImplTest {

	@TempDir
	Path dir;

	@Test
	void savedAlarmsAreLoadedBack() throws Exception {
		File outbox = dir.resolve("outbox").toFile();
		outbox.mkdirs();
		StorageServiceImpl storageService = new StorageServiceImpl(new Version("1.0"), dir.toFile(), outbox);
		Alarm measureAlarm = Alarm.measureAlarmBuilder(AlarmTriggeringPhase.BETWEEN_BATCHES, "exhaustTemperature", new Measure(180.0, Unit.CELSIUS))
				.withTargetDirection(AlarmTargetDirection.HIGHER).withVisualFeedbackColor(new Color(0x2080c0)).build();
		Alarm eventAlarm = Alarm.eventAlarmBuilder(AlarmTriggeringPhase.ROASTING, "firstCrack").withTimeOffset(45, TimeUnit.SECONDS)
				.withVisualFeedback(false).withEnabled(false).build();

		storageService.saveAlarms(List.of(measureAlarm, eventAlarm));
		List<Alarm> loaded = storageService.loadAlarms();

		assertEquals(2, loaded.size());
		assertSameAlarm(measureAlarm, loaded.get(0));
		assertSameAlarm(eventAlarm, loaded.get(1));
		assertEquals(180.0, loaded.get(0).getTargetMeasure().getAmount());
		assertEquals(Unit.CELSIUS, loaded.get(0).getTargetMeasure().getUnit());
		assertTrue(new File(outbox, "alarms.json").isFile());
	}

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
