package com.pelviria.roastingintelligence.listener;

import com.pelviria.roastingintelligence.model.alarms.Alarm;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Event containing an {@link Alarm} list change, e.g. because
 * an alarm is added, removed, or replaced in an alarm list. Additionally, it also contains a reference to the list.
 */
public class AlarmsChangeEvent {

	/**
	 * Enum modeling the possible available types of {@link AlarmsChangeEvent} change.
	 */
	public enum ChangeType {
		/**
		 * Some alarms were added to the list.
		 */
		ADD,
		/**
		 * Some alarms were removed from the list.
		 */
		REMOVE,
		/**
		 * The list was cleared.
		 */
		CLEAR
	}


	private final List<Alarm> alarms;
	private final List<Alarm> changedAlarms;
	private final List<Integer> changedAlarmsIndexes;
	private final ChangeType changeType;

	/* returns indexes in the order of changedAlarms */
	private static List<Integer> indexesOf(List<Alarm> alarms, Collection<Alarm> changedAlarms) {
		// An alarm not present in alarms yields -1, and equal alarms all yield the index of their
		// first match.
		return changedAlarms.stream().map(alarms::indexOf).toList();
	}

	/**
	 * Creates an event, based on a list of alarms, a list of changed alarms, and a change type.
	 *
	 * @param alarms        The current list of alarms
	 * @param changedAlarms The alarms replaced, removed or added. If the {@code changeType} is "CLEAR", this is not
	 *                      used (the list is empty after an alarm list has been cleared).
	 * @param changeType    The change type: "ADD", "REMOVE", or "CLEAR"
	 */
	public AlarmsChangeEvent(List<Alarm> alarms, Collection<Alarm> changedAlarms, ChangeType changeType) {
		Objects.requireNonNull(alarms, "Null 'alarms' parameter.");
		Objects.requireNonNull(changeType, "Null 'changeType' parameter.");
		if (changeType != ChangeType.CLEAR) {
			Objects.requireNonNull(changedAlarms, "Null 'changedAlarms' parameter.");
		}
		// Copied so that later changes to the caller's list do not alter this event.
		this.alarms = List.copyOf(alarms);
		this.changeType = changeType;
		// Ordered by position in the given list; alarms missing from it (index -1) come first. For
		// CLEAR the changedAlarms argument is ignored and may be null.
		this.changedAlarms = changeType == ChangeType.CLEAR ?
				List.of() :
				changedAlarms.stream()
						.map(ca -> Pair.of(alarms.indexOf(ca), ca))
						.sorted((p1, p2) -> new CompareToBuilder().append(p1.getLeft(), p2.getLeft()).toComparison())
						.map(Pair::getRight).toList();
		// Computed from the already sorted alarms, so for alarms present in the list these indexes
		// come out ascending and aligned with changedAlarms.
		this.changedAlarmsIndexes = indexesOf(alarms, this.changedAlarms);
	}

	/**
	 * Gets the {@link ChangeType} of this event
	 *
	 * @return The change type
	 */
	public ChangeType getChangeType() {
		return changeType;
	}

	/**
	 * Gets the list of alarms, after this change happened.
	 *
	 * @return The current list of alarms
	 * @see #getChangedAlarms()
	 */
	public List<Alarm> getList() {
		return alarms;
	}

	/**
	 * Gets the alarms replaced, removed or added in this event, in the order in which they were in the list.
	 *
	 * @return the alarms changed in this event.
	 * @see #getChangedAlarmsIndexes()
	 */
	public List<Alarm> getChangedAlarms() {
		return changedAlarms;
	}

	/**
	 * Gets the indexes of the alarm list that have been replaced, removed or added. The indexes are sorted in the same
	 * order as the corresponding alarms are included in {@link #getChangedAlarms()}.
	 *
	 * @return the indexes of the alarm list that have been replaced, removed or added.
	 * @see #getChangedAlarms()
	 */
	public List<Integer> getChangedAlarmsIndexes() {
		return changedAlarmsIndexes;
	}
}
