/*
 * Machine description read from JSON: id, processing step, type, name and capacity are fixed
 * through the annotated constructor, while group, location, channels and events are filled in
 * afterwards through the setters.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Machine implements Identifiable {

	private final Long _id;
	private final String _processingStep;
	private final String _type;
	private final String _name;
	/**
	 * Capacity is a Measure, so it carries its own unit.
	 */
	private final Measure _capacity;
	private Group _group;
	private Location _location;
	private String[] _channels;
	private String[] _events;

	@JsonCreator
	public Machine(@JsonProperty("id") Long id, @JsonProperty("processingStep") String processingStep, @JsonProperty("type") String type,
			@JsonProperty("name") String name, @JsonProperty("capacity") Measure capacity) {
		_id = id;
		_processingStep = processingStep;
		_type = type;
		_name = name;
		_capacity = capacity;
	}

	@Override
	public Long getId() {
		return _id;
	}

	public String getProcessingStep() {
		return _processingStep;
	}

	public String getType() {
		return _type;
	}

	@Override
	public String getName() {
		return _name;
	}

	public Measure getCapacity() {
		return _capacity;
	}

	/**
	 * DataLoader reads getGroup().getCode() directly, so a loaded machine needs its group set.
	 */
	public Group getGroup() {
		return _group;
	}

	public void setGroup(Group group) {
		_group = group;
	}

	public Location getLocation() {
		return _location;
	}

	public void setLocation(Location location) {
		_location = location;
	}

	public String[] getChannels() {
		return _channels;
	}

	public void setChannels(String[] channels) {
		_channels = channels;
	}

	public String[] getEvents() {
		return _events;
	}

	public void setEvents(String[] events) {
		_events = events;
	}

	/**
	 * Rendering a machine as text shows only its name.
	 */
	@Override
	public String toString() {
		return _name;
	}
}
