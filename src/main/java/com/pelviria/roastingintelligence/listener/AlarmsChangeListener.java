package com.pelviria.roastingintelligence.listener;

/**
 * A listener that gets notified when an alarm list changes, e.g. when an alarm is added, removed or replaced in an alarm list.
 */
public interface AlarmsChangeListener {

	/**
	 * Gets notified when an alarm list changes, e.g. because an alarm is added, removed, or replaced in an alarm list.
	 *
	 * @param event The event that describes the type of change, the current list of alarms after this change happened, and the changed alarms.
	 */
	void alarmsChanged(AlarmsChangeEvent event);
}
