/*
 * Declares the contract for keeping a set of alarms and checking them against a measurement model
 * during a given triggering phase. Each varargs default wraps its arguments with List.of and
 * forwards to the matching Collection overload, so implementers only supply the collection forms.
 * Changes are reported through alarms-change, triggered-alarm and property-change listeners, and
 * the three string constants hold property names for the listener methods that take a property
 * name.
 */
package com.pelviria.roastingintelligence.service;

import com.pelviria.roastingintelligence.listener.AlarmsChangeListener;
import com.pelviria.roastingintelligence.listener.TriggeredAlarmListener;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmTargetDirection;
import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.pelviria.roastingintelligence.model.MeasurementModel;

public interface AlarmService {
    String DIRTY_PROPERTY = "dirty";
    String DIRTY_NOTIFICATION_ENABLED_PROPERTY = "dirtyNotificationEnabled";
    String SUSPENDED_PROPERTY = "suspended";

    /**
     * List.of throws NullPointerException for a null array or any null element, so this path never
     * passes a null alarm to the collection overload; the same holds for the other varargs
     * defaults.
     */
    default void addAlarms(Alarm... alarms) {
        addAlarms(List.of(alarms));
    }

    void addAlarms(Collection<Alarm> alarms);

    default boolean removeAlarms(Alarm... alarms) {
        return removeAlarms(List.of(alarms));
    }

    boolean removeAlarms(Collection<Alarm> alarms);

    void clearAlarms();

    List<Alarm> getAlarms();

    default void setAlarms(Alarm... alarms) {
        setAlarms(List.of(alarms));
    }

    void setAlarms(Collection<Alarm> alarms);

    default boolean replaceAlarms(Alarm... alarms) {
        return replaceAlarms(List.of(alarms));
    }

    boolean replaceAlarms(Collection<Alarm> alarms);

    /**
     * A null alarm yields false without calling the id lookup; otherwise matching is by id alone,
     * so a different Alarm instance with the same id counts as contained.
     */
    default boolean containsAlarm(Alarm alarm) {
        return alarm != null && containsAlarm(alarm.getId());
    }

    boolean containsAlarm(String id);

    /**
     * Goes through setAlarms, so whatever that method does with alarms already present also
     * applies here.
     */
    default void createDefaultAlarms() {
        // The first default alarm is an event alarm for the ROASTING phase keyed "firstCrack",
        // with LOWER direction and a 60-second offset.
        Alarm firstCrackAlarm = Alarm.eventAlarmBuilder(AlarmTriggeringPhase.ROASTING, "firstCrack")
                .withTargetDirection(AlarmTargetDirection.LOWER)
                .withTimeOffset(60, TimeUnit.SECONDS)
                .build();
        // Uses the same phase, direction and offset as the first alarm, keyed "end" instead.
        Alarm profileEndAlarm = Alarm.eventAlarmBuilder(AlarmTriggeringPhase.ROASTING, "end")
                .withTargetDirection(AlarmTargetDirection.LOWER)
                .withTimeOffset(60, TimeUnit.SECONDS)
                .build();
        setAlarms(firstCrackAlarm, profileEndAlarm);
    }

    boolean isDirty();

    boolean isDirtyNotificationEnabled();

    void setDirtyNotificationEnabled(boolean enabled);

    void setDirtyNotificationEnabled(boolean enabled, boolean discardQueuedNotification);

    void importFrom(Collection<Alarm> alarms);

    List<Alarm> exportTo();

    void attach(MeasurementModel measurementModel, AlarmTriggeringPhase triggeringPhase);

    void detach();

    void refresh();

    void suspend();

    void resume();

    boolean isSuspended();

    void addAlarmsChangeListener(AlarmsChangeListener listener);

    void removeAlarmsChangeListener(AlarmsChangeListener listener);

    void addTriggeredAlarmListener(TriggeredAlarmListener listener);

    void removeTriggeredAlarmListener(TriggeredAlarmListener listener);

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
