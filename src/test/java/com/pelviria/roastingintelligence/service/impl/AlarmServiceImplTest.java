/*
 * Tests when the alarm service fires, by attaching it to a minimal measurement model or to a real
 * roasting model and feeding bean temperatures. A triggered-alarm listener records trigger times.
 * The tests compare these, as offsets from the start date, against the crossings of a 200 °C
 * target, an offset from a reference event, or a fixed time.
 */
package com.pelviria.roastingintelligence.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmTargetDirection;
import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.util.model.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.impl.AutonicsTk4sSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.remote.Version;

class AlarmServiceImplTest {

	/**
	 * Fed at 0, 10, 20, 30, 40 and 50 s, these values pass 200 rising between 10 and 20 s, falling
	 * between 30 and 40 s, and rising again between 40 and 50 s.
	 */
	private static final double[] RISING_FALLING_RISING = { 180, 195, 205, 210, 190, 205 };

	private final Channel beanChannel = new Channel("beanTemperature");
	private final StandardCurveModel beanCurve = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
	/**
	 * Null unless a test sets it; JUnit creates a fresh instance for each test, so it never
	 * carries over.
	 */
	private Roast reference;
	/**
	 * Start date in milliseconds; zero unless a test sets it.
	 */
	private long start;

	/**
	 * Model exposing only the bean channel and its curve; put does nothing and there is no
	 * rate-of-rise curve.
	 */
	private final MeasurementModel model = new MeasurementModel() {

		@Override
		public Date getStartDate() {
			return new Date(start);
		}

		@Override
		public Collection<Channel> getChannels() {
			return List.of(beanChannel);
		}

		@Override
		public CurveModel getCurveModel(Channel channel) {
			return channel == beanChannel ? beanCurve : null;
		}

		@Override
		public CurveModel getRorModel(Channel channel) {
			return null;
		}

		@Override
		public void put(Channel channel, Date date, Double value) {
		}

		@Override
		public Roast getCurrentReference() {
			return reference;
		}
	};

	/** Attaches the service as the program does and feeds one bean temperature every 10 seconds; returns the trigger times. */
	private List<Long> triggerTimes(Alarm alarm, AlarmTriggeringPhase phase, double... values) {
		AlarmServiceImpl service = new AlarmServiceImpl();
		List<Long> times = new ArrayList<>();
		service.addTriggeredAlarmListener(e -> times.add(e.getTriggerTime()));
		// Each value is stored in the curve before the change notice, so the service can read it
		// when notified.
		service.addAlarms(alarm);
		service.resume();
		service.attach(model, phase);
		for (int i = 0; i < values.length; i++) {
			// Sample i lies i × 10 s after start.
			long time = start + i * 10_000L;
			beanCurve.getValues().put(time, values[i]);
			beanCurve.fireCurveChanged(time);
		}
		service.detach();
		return times;
	}

	private static Alarm measureAlarm(AlarmTriggeringPhase phase, AlarmTargetDirection direction) {
		return Alarm.measureAlarmBuilder(phase, "beanTemperature", new Measure(200.0, Unit.CELSIUS)).withTargetDirection(direction).build();
	}

	@Test
	void measureAlarmFiresWhenTheTargetIsCrossedInItsDirection() {
		// LOWER fires at the two rising crossings (20 s and 50 s) and HIGHER at the falling one
		// (40 s); values that stop at 199 fire nothing.
		assertEquals(List.of(20_000L, 50_000L),
				triggerTimes(measureAlarm(AlarmTriggeringPhase.ROASTING, AlarmTargetDirection.LOWER), AlarmTriggeringPhase.ROASTING, RISING_FALLING_RISING));
		assertEquals(List.of(40_000L),
				triggerTimes(measureAlarm(AlarmTriggeringPhase.ROASTING, AlarmTargetDirection.HIGHER), AlarmTriggeringPhase.ROASTING, RISING_FALLING_RISING));
		assertEquals(List.of(),
				triggerTimes(measureAlarm(AlarmTriggeringPhase.ROASTING, AlarmTargetDirection.HIGHER), AlarmTriggeringPhase.ROASTING, 180, 190, 199));
	}

	@Test
	void alarmFiresOnlyInItsPhase() {
		// A between-batches alarm stays silent during roasting, while an ALWAYS alarm with
		// direction ANY fires at all three crossings.
		assertEquals(List.of(),
				triggerTimes(measureAlarm(AlarmTriggeringPhase.BETWEEN_BATCHES, AlarmTargetDirection.ANY), AlarmTriggeringPhase.ROASTING, RISING_FALLING_RISING));
		assertEquals(List.of(20_000L, 40_000L, 50_000L),
				triggerTimes(measureAlarm(AlarmTriggeringPhase.ALWAYS, AlarmTargetDirection.ANY), AlarmTriggeringPhase.ROASTING, RISING_FALLING_RISING));
	}

	@Test
	void eventAlarmFiresAtItsOffsetFromTheReferenceEvent() {
		reference = new Roast();
		// First crack of the reference lies at 60 s. LOWER with a 30 s offset expects 30 s. HIGHER
		// expects 90 s, after the last sample at 50 s, so it never fires.
		reference.addComment(new RoastingComment(60_000, "firstCrack", null));
		Alarm before = Alarm.eventAlarmBuilder(AlarmTriggeringPhase.ROASTING, "firstCrack").withTargetDirection(AlarmTargetDirection.LOWER)
				.withTimeOffset(30, TimeUnit.SECONDS).build();
		Alarm after = Alarm.eventAlarmBuilder(AlarmTriggeringPhase.ROASTING, "firstCrack").withTargetDirection(AlarmTargetDirection.HIGHER)
				.withTimeOffset(30, TimeUnit.SECONDS).build();
		assertEquals(List.of(30_000L), triggerTimes(before, AlarmTriggeringPhase.ROASTING, RISING_FALLING_RISING));
		assertEquals(List.of(), triggerTimes(after, AlarmTriggeringPhase.ROASTING, RISING_FALLING_RISING));
	}

	@Test
	void timeAlarmFiresWhenItsTimeIsReached() {
		// A nonzero start shows that trigger times are reported relative to it. The 25 s alarm
		// fires at the first sample at or after it, 30 s, and the 90 s alarm never fires, since
		// the last sample is at 50 s.
		start = 1_000_000L;
		Alarm at25s = Alarm.eventAlarmBuilder(AlarmTriggeringPhase.BETWEEN_BATCHES, "time").withTimeReference(25_000).build();
		Alarm at90s = Alarm.eventAlarmBuilder(AlarmTriggeringPhase.BETWEEN_BATCHES, "time").withTimeReference(90_000).build();
		assertEquals(List.of(30_000L), triggerTimes(at25s, AlarmTriggeringPhase.BETWEEN_BATCHES, RISING_FALLING_RISING));
		assertEquals(List.of(), triggerTimes(at90s, AlarmTriggeringPhase.BETWEEN_BATCHES, RISING_FALLING_RISING));
	}

	@Test
	void timeAlarmFiresAtItsTimeInARoastWithoutReference() throws Exception {
		// Registers the source factory the channel refers to, so the roasting model can be built
		// from it; the finally block unregisters it.
		AutonicsTk4sSourceFactory factory = new AutonicsTk4sSourceFactory();
		RoastingIntelligenceApp.registerService(AutonicsTk4sSourceFactory.class, factory);
		try {
			beanChannel.setSourceFactory(AutonicsTk4sSourceFactory.class);
			AppModel appModel = new AppModel(new Version("1.0"));
			RoastingModel roast = new RoastingModel(appModel.getPreferences(), appModel.getData(), List.of(beanChannel));
			// started as a roast without auto-start detection: at the model's initial date
			start = roast.getInitialDate().getTime();
			roast.setStartDate(roast.getInitialDate());
			AlarmServiceImpl service = new AlarmServiceImpl();
			List<Long> times = new ArrayList<>();
			service.addTriggeredAlarmListener(e -> times.add(e.getTriggerTime()));
			service.addAlarms(Alarm.eventAlarmBuilder(AlarmTriggeringPhase.ROASTING, "time").withTimeReference(90_000).build());
			service.resume();
			service.attach(roast, AlarmTriggeringPhase.ROASTING);
			// Thirteen values from 0 to 120 s; the 90 s alarm must fire once, exactly at the 90 s
			// sample.
			for (long second = 0; second <= 120; second += 10) {
				roast.put(beanChannel, new Date(start + second * 1000), 200.0);
			}
			assertEquals(List.of(90_000L), times);
		} finally {
			RoastingIntelligenceApp.unregisterService(AutonicsTk4sSourceFactory.class, factory);
		}
	}
}
