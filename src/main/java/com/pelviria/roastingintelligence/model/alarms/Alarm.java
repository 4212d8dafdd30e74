/*
 * Models a user alarm whose trigger is a string: a measure name from MEASURES, an event name from
 * EVENTS, or "time". typeFromTrigger and isSupported classify a trigger using those lists. Alarm
 * has no setters and a private constructor, so AlarmBuilder creates every instance: it fills in a
 * new Alarm or a shallow clone of an existing one, and build hands that same object out. toString
 * chooses its format from the type, then from the "time" trigger, then from the direction.
 */
package com.pelviria.roastingintelligence.model.alarms;

import com.pelviria.roastingintelligence.ui.audio.Sound;
import com.pelviria.util.text.DurationFormat;

import java.awt.Color;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * An alarm defined by the user: a trigger (a measure, an event of the reference roast or the time), its target and
 * direction, the phase in which it may be triggered and the feedback it gives.
 */
public class Alarm implements Cloneable {

	/**
	 * Trigger names that make an alarm measure-based, according to typeFromTrigger.
	 */
	public static final List<String> MEASURES = List.of(Measures.BEAN_TEMPERATURE, Measures.ENVIRONMENTAL_TEMPERATURE,
			Measures.EXHAUST_TEMPERATURE, Measures.BURNER_TEMPERATURE, Measures.INLET_TEMPERATURE, Measures.STACK_TEMPERATURE,
			Measures.RETURN_TEMPERATURE, Measures.AFTERBURNER_TEMPERATURE, Measures.AFTERBURNER2_TEMPERATURE,
			Measures.DRUM_TEMPERATURE, Measures.OTHER_TEMPERATURE, Measures.AMBIENT_TEMPERATURE, Measures.GAS,
			Measures.GAS_PRESSURE, Measures.AIRFLOW, Measures.DRUM_PRESSURE, Measures.DRUM_SPEED);

	/**
	 * Event trigger names accepted by isSupported. "time" is checked separately there.
	 */
	public static final List<String> EVENTS = List.of("turningPoint", "colorChange", "firstCrack", "secondCrack", "end");

	/**
	 * Each new Alarm gets a random UUID. Clones keep it unless the builder is asked for a new id.
	 */
	private String id = UUID.randomUUID().toString();
	private AlarmType type;
	private String trigger;
	private AlarmTriggeringPhase triggeringPhase;
	private Measure targetMeasure;
	private AlarmTargetDirection targetDirection = AlarmTargetDirection.ANY;
	private long timeOffset;
	private long timeReference;
	private Sound audibleFeedback;
	private boolean visualFeedback = true;
	private Color visualFeedbackColor = Color.RED;
	private boolean enabled = true;

	/**
	 * Private, so instances come only from the static builder methods.
	 */
	private Alarm() {
	}

	/**
	 * Copies the alarm and keeps its triggering phase.
	 */
	public static AlarmBuilder alarmBuilder(Alarm alarm, boolean keepId) {
		return alarmBuilder(alarm, alarm.triggeringPhase, keepId);
	}

	/**
	 * Works on a clone, so the passed alarm is not changed, and then overrides the phase. With
	 * keepId false the copy gets a fresh UUID, so the copy and the original can exist side by
	 * side.
	 */
	public static AlarmBuilder alarmBuilder(Alarm alarm, AlarmTriggeringPhase triggeringPhase, boolean keepId) {
		AlarmBuilder builder = new AlarmBuilder(alarm.clone());
		builder.alarm.triggeringPhase = triggeringPhase;
		return keepId ? builder : builder.withId(UUID.randomUUID().toString());
	}

	public static AlarmBuilder eventAlarmBuilder(AlarmTriggeringPhase triggeringPhase, String trigger) {
		return new AlarmBuilder(new Alarm()).with(AlarmType.EVENT_BASED, triggeringPhase, trigger);
	}

	/**
	 * Passes the target measure, which build requires for measure-based alarms.
	 */
	public static AlarmBuilder measureAlarmBuilder(AlarmTriggeringPhase triggeringPhase, String trigger, Measure targetMeasure) {
		return new AlarmBuilder(new Alarm()).with(AlarmType.MEASURE_BASED, triggeringPhase, trigger).withTargetMeasure(targetMeasure);
	}

	/**
	 * Anything not in MEASURES, including "time" and unknown names, counts as EVENT_BASED.
	 */
	public static AlarmType typeFromTrigger(String trigger) {
		return MEASURES.contains(trigger) ? AlarmType.MEASURE_BASED : AlarmType.EVENT_BASED;
	}

	public static boolean isSupported(Alarm alarm) {
		return MEASURES.contains(alarm.trigger) || EVENTS.contains(alarm.trigger) || "time".equals(alarm.trigger);
	}

	/**
	 * Returns the trigger unchanged. toString localises it through Messages.m_.
	 */
	public static String getTriggerVisualName(String trigger) {
		return trigger;
	}

	public String getId() {
		return id;
	}

	public AlarmType getType() {
		return type;
	}

	public String getTrigger() {
		return trigger;
	}

	public AlarmTriggeringPhase getTriggeringPhase() {
		return triggeringPhase;
	}

	public Measure getTargetMeasure() {
		return targetMeasure;
	}

	public AlarmTargetDirection getTargetDirection() {
		return targetDirection;
	}

	public long getTimeOffset() {
		return timeOffset;
	}

	public long getTimeReference() {
		return timeReference;
	}

	public Sound getAudibleFeedback() {
		return audibleFeedback;
	}

	public boolean isVisualFeedback() {
		return visualFeedback;
	}

	public Color getVisualFeedbackColor() {
		return visualFeedbackColor;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Object.clone makes a shallow copy, so the Measure, Sound and Color references are shared
	 * with the original. The class implements Cloneable, so the catch only wraps the checked
	 * exception.
	 */
	@Override
	protected Alarm clone() {
		try {
			return (Alarm) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public String toString() {
		String name = Messages.m_(getTriggerVisualName(trigger));
		// The decision uses the type, not the trigger name.
		if (type == AlarmType.MEASURE_BASED) {
			return name + " " + MeasureFormat.getInstance().format(targetMeasure);
		}
		if ("time".equals(trigger)) {
			return name + " " + DurationFormat.getDurationInstance().format(timeReference);
		}
		// For other triggers, the sign comes from the direction. For example, firstCrack with
		// HIGHER and an offset of 30000 gives the localised name, then " +", then the formatted
		// duration of 30000 ms.
		String sign = switch (targetDirection) {
			case HIGHER -> "+";
			case LOWER -> "-";
			default -> "\u00b1";
		};
		return name + " " + sign + DurationFormat.getDurationInstance().format(timeOffset);
	}

	/**
	 * Each with-method changes the alarm held by the builder directly, and build returns that same
	 * object. Calls made after build therefore still change the built alarm.
	 */
	public static class AlarmBuilder {

		private final Alarm alarm;

		private AlarmBuilder(Alarm alarm) {
			this.alarm = alarm;
		}

		/**
		 * Private, so type, phase and trigger are set only by the static factory methods.
		 */
		private AlarmBuilder with(AlarmType type, AlarmTriggeringPhase triggeringPhase, String trigger) {
			alarm.type = type;
			alarm.triggeringPhase = triggeringPhase;
			alarm.trigger = trigger;
			return this;
		}

		public AlarmBuilder withId(String id) {
			alarm.id = id;
			return this;
		}

		public AlarmBuilder withTargetMeasure(Measure targetMeasure) {
			alarm.targetMeasure = targetMeasure;
			return this;
		}

		public AlarmBuilder withTargetDirection(AlarmTargetDirection targetDirection) {
			alarm.targetDirection = targetDirection;
			return this;
		}

		public AlarmBuilder withTimeOffset(long timeOffset) {
			alarm.timeOffset = timeOffset;
			return this;
		}

		/**
		 * Converts to milliseconds; for example, 30 SECONDS is stored as 30000.
		 */
		public AlarmBuilder withTimeOffset(long timeOffset, TimeUnit unit) {
			return withTimeOffset(unit.toMillis(timeOffset));
		}

		public AlarmBuilder withTimeReference(long timeReference) {
			alarm.timeReference = timeReference;
			return this;
		}

		public AlarmBuilder withAudibleFeedback(Sound audibleFeedback) {
			alarm.audibleFeedback = audibleFeedback;
			return this;
		}

		public AlarmBuilder withVisualFeedback(boolean visualFeedback) {
			alarm.visualFeedback = visualFeedback;
			return this;
		}

		public AlarmBuilder withVisualFeedbackColor(Color visualFeedbackColor) {
			alarm.visualFeedbackColor = visualFeedbackColor;
			return this;
		}

		public AlarmBuilder withEnabled(boolean enabled) {
			alarm.enabled = enabled;
			return this;
		}

		public Alarm build() {
			// Measure-based alarms are the only case checked; an event alarm builds without
			// further checks.
			if (alarm.type == AlarmType.MEASURE_BASED && alarm.targetMeasure == null) {
				throw new IllegalStateException("A measure alarm needs its target measure");
			}
			return alarm;
		}
	}
}
