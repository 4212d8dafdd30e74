/*
 * Holds the event names of a processing step as read from JSON through the annotated constructor.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ProcessingStep {

	private final String[] _events;

	@JsonCreator
	public ProcessingStep(@JsonProperty("events") String[] events) {
		_events = events;
	}

	public String[] getEvents() {
		return _events;
	}
}
