/*
 * Bean for a scheduled roast, mapped to and from JSON. The time label travels as "schedule", the
 * roasting person as "worker", and the machine and profile as references read through
 * ReferenceDeserializer. It is identified by id, uses its time label as its name, and exposes its
 * weight for Weighable.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.pelviria.roastingintelligence.util.json.ReferenceDeserializer;
import org.pelviria.roastingintelligence.util.json.ScheduledDeserializer;

public class Scheduled implements Identifiable, Weighable, Serializable {
	private static final long serialVersionUID = 3999796900022612935L;

	private Long _id;
	private String _timeLabel;
	private Long _machineId;
	private Long _profileId;
	private String _roasterPeron;
	/**
	 * Starts as a modifiable empty list, so lots can be added without calling the setter first.
	 */
	private List<ComponentLot> _componentLots = new ArrayList<>();
	/**
	 * Starts as the shared immutable empty map, so adding entries needs a new map passed to
	 * setSchedule first.
	 */
	private Map<String, Object> _schedule = Collections.emptyMap();
	private Measure _weight;
	private String _notes;
	private Long _roastedLot;
	/**
	 * volatile, so a change made on one thread is seen by readers on other threads.
	 */
	private volatile boolean _done;
	
	@Override
	public Long getId() {
		return _id;
	}
	
	public void setId(Long id) {
		_id = id;
	}

	@JsonProperty("schedule")
	public String getTimeLabel() {
		return _timeLabel;
	}
	
	/**
	 * The incoming "schedule" value is read through ScheduledDeserializer.
	 */
	@JsonProperty("schedule") @JsonDeserialize(using=ScheduledDeserializer.class)
	public void setTimeLabel(String timeLabel) {
		_timeLabel = timeLabel;
	}
	
	/**
	 * The name and the time label are the same value.
	 */
	@Override
	public String getName() {
		return getTimeLabel();
	}
	
	@JsonProperty("machine")
	public Long getMachineId() {
		return _machineId;
	}
	
	@JsonProperty("machine") @JsonDeserialize(using=ReferenceDeserializer.class)
	public void setMachineId(Long machine) {
		_machineId = machine;
	}
	
	@JsonProperty("worker")
	public String getRoastingPerson() {
		return _roasterPeron;
	}
	
	@JsonProperty("worker")
	public void setRoasterPerson(String roasterPeron) {
		_roasterPeron = roasterPeron;
	}
	
	@JsonProperty
	public List<ComponentLot> getComponentLots() {
		return _componentLots;
	}
	
	public void setComponentLots(List<ComponentLot> componentLots) {
		_componentLots = componentLots;
	}
	
	@JsonProperty("profile")
	public Long getProfileId() {
		return _profileId;
	}
	
	@JsonProperty("profile") @JsonDeserialize(using=ReferenceDeserializer.class)
	public void setProfileId(Long profileId) {
		_profileId = profileId;
	}

	public Map<String, Object> getSchedule() {
    	return _schedule;
    }
	
	public void setSchedule(Map<String, Object> schedule) {
    	_schedule = schedule;
    }
	
	@Override
	public Measure getWeight() {
		return _weight;
	}
	
	public void setWeight(Measure weight) {
		_weight = weight;
	}
	
	public String getNotes() {
		return _notes;
	}
	
	public void setNotes(String notes) {
		_notes = notes;
	}
	
	public Long getRoastedLot() {
		return _roastedLot;
	}
	
	public void setRoastedLot(Long roastedLot) {
		_roastedLot = roastedLot;
	}
	
	public boolean isDone() {
		return _done;
	}
	
	public void setDone(boolean done) {
		_done = done;
	}
}
