package com.pelviria.roastingintelligence.listener;

/**
 * A listener that gets notified when an alarm has been triggered.
 */
public interface TriggeredAlarmListener {

	/**
	 * Gets notified when an alarm has been triggered, in order to perform an acknowledgeable action (visual, audible). 
	 */
	void alarmTriggered(TriggeredAlarmEvent event);
}
