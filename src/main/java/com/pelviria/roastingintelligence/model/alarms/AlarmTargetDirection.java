/*
 * Direction for alarms; Alarm.toString shows ± for ANY, + for HIGHER, - for LOWER.
 */
package com.pelviria.roastingintelligence.model.alarms;

public enum AlarmTargetDirection {
	ANY,
	HIGHER,
	LOWER
}
