package com.pelviria.roastingintelligence.listener;

import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.roastingintelligence.ui.audio.Sound;

import java.time.Instant;
import java.util.UUID;

/**
 * Event that represents a triggered alarm that can be acknowledged by the user (e.g. by dismissing it). Triggered alarms
 * contain the {@link Alarm}, the triggering reference time (the roast time at which the alarm was triggered), the time
 * at which the alarm was actually triggered, and which alarm phase triggered the alarm.
 */
public class TriggeredAlarmEvent {

    /**
     * Wall-clock milliseconds since the epoch, taken at construction. Field initializers run
     * before the constructor body.
     */
    private final long actualTriggerTime = Instant.now().toEpochMilli();
    private final Alarm alarm;
    private final long triggerTime;
    /**
     * A fresh identifier per event, so two triggers of the same alarm can be told apart.
     */
    private final String identifier = UUID.randomUUID().toString();
    private final AlarmTriggeringPhase triggerPhase;

    /**
     * Create a new triggered alarm event for a given {@code alarm}, roast {@code triggerTime}, and
     * {@code triggerPhase}.
     *
     * @param alarm        The alarm that has been triggered.
     * @param triggerTime  The roast time (in milliseconds) at which the alarm was triggered
     * @param triggerPhase The alarm phase that triggered the alarm.
     */
    public TriggeredAlarmEvent(Alarm alarm, long triggerTime, AlarmTriggeringPhase triggerPhase) {
        this.alarm = alarm;
        this.triggerTime = triggerTime;
        this.triggerPhase = triggerPhase;
        // Creating the event plays the alarm's sound as a side effect. The identifier is already
        // set here and ties the playback to this trigger. A null alarm throws.
        Sound audibleFeedback = alarm.getAudibleFeedback();
        if (audibleFeedback != null) {
            audibleFeedback.play(this.identifier);
        }
    }

    /**
     * Gets the alarm that has been triggered.
     *
     * @return The alarm that has been triggered.
     */
    public Alarm getAlarm() {
        return alarm;
    }

    /**
     * Gets the wall-clock time (in UTC) at which the alarm was actually triggered.
     *
     * @return The time (UTC) at which the alarm was actually triggered on the wall-clock.
     */
    public long getActualTriggerTime() {
        return actualTriggerTime;
    }

    /**
     * Gets the roast time (in milliseconds) at which the alarm has been triggered.
     *
     * @return The roast time (in milliseconds) at which the alarm has been triggered.
     */
    public long getTriggerTime() {
        return triggerTime;
    }

    /**
     * Gets the alarm phase that triggered the alarm.
     *
     * @return the alarm phase that triggered the alarm.
     */
    public AlarmTriggeringPhase getTriggerPhase() {
        return triggerPhase;
    }

    /**
     * Gets the globally unique identifier for this alarm trigger.
     *
     * @return the globally unique identifier of this alarm trigger
     */
    public String getIdentifier() {
        return identifier;
    }
}
