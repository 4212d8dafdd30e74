/*
 * How an Alarm is triggered; Alarm.typeFromTrigger picks it from the trigger name.
 */
package com.pelviria.roastingintelligence.model.alarms;

public enum AlarmType {
	EVENT_BASED,
	MEASURE_BASED
}
