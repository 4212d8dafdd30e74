/*
 * Phase of the roast in which an alarm may trigger, set through Alarm's builders.
 */
package com.pelviria.roastingintelligence.model.alarms;

public enum AlarmTriggeringPhase {
	ALWAYS,
	BETWEEN_BATCHES,
	ROASTING
}
