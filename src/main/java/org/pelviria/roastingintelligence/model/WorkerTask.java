/*
 * Task assigned to a worker, with its status, frequency, due date or production values, and a sync
 * flag, mapped to and from JSON. Id, name, due date and the missed flag are fixed at construction;
 * everything else is set afterwards. Status starts as TO_DO, and isOpen and isClosed split the
 * four statuses into two groups.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

import org.pelviria.roastingintelligence.util.json.ReferenceDeserializer;

public class WorkerTask {

	public enum TaskStatus {
		TO_DO, 
		DONE, 
		IN_PROGRESS, 
		NOT_DONE
	}

	/**
	 * The three roast-based frequencies are production based. All others use the no-argument
	 * constructor and report false.
	 */
	public enum TaskFrequency {
		DAILY, 
		WEEKLY, 
		WORKING_DAYS, 
		MONTHLY, 
		HALF_YEARLY, 
		YEARLY, 
		ONE_TIME,
		ROAST_VOLUME(true), 
		ROAST_NUMBER(true),
		ROAST_DURATION(true);

		private boolean productionBased;
		TaskFrequency() { }
		TaskFrequency(boolean productionBased) {
			this.productionBased = productionBased;
		}
		public boolean isProductionBased() {
			return productionBased;
		}
	}

	private final Long id;
	private Long machineId; 
	private Long locationId;
	private User assignedTo;
	private final String name; 
	private String detail, comment;
	/**
	 * This is the default for new tasks. A null status makes both isOpen and isClosed return
	 * false.
	 */
	private TaskStatus status = TaskStatus.TO_DO;
	private TaskFrequency frequency; 
	private final Date dueDate; 
	private Integer overdueDays; 
	private Measure productionThreshold; 
	private Measure dueProductionValue;
	private final boolean missed;
	private Date taskDate, completionDate;
	/**
	 * Starts true, and is volatile so a change from one thread is seen by others. isSynced is left
	 * out of JSON.
	 */
	private volatile boolean _synced = true;

	/**
	 * missed is a primitive, so an absent JSON value gives false.
	 */
	@JsonCreator
	public WorkerTask(
			@JsonProperty("id") Long id,
			@JsonProperty("name") String name,
			@JsonProperty("dueDate") Date dueDate,
			@JsonProperty("missed") boolean missed) {
		this.id = id;
		this.name = name;
		this.dueDate = dueDate;
		this.missed = missed;
	}

	public Long getId() {
		return id;
	}

	/**
	 * The machine travels in JSON as "roastMachine" and the location as "location", both read
	 * through ReferenceDeserializer.
	 */
	@JsonProperty("roastMachine")
	public Long getMachineId() {
	    return machineId;
    }
	@JsonProperty("roastMachine")
	@JsonDeserialize(using = ReferenceDeserializer.class)
	public void setMachineId(Long machine) {
	    machineId = machine;
    }

	@JsonProperty("location")
	public Long getLocationId() {
		return locationId;
	}

	@JsonProperty("location")
	@JsonDeserialize(using = ReferenceDeserializer.class)
	public void setLocationId(Long locationId) {
		this.locationId = locationId;
	}

	public User getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(User assignedTo) {
		this.assignedTo = assignedTo;
	}

	public String getName() {
		return name;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public TaskStatus getStatus() {
		return status;
	}

	public void setStatus(TaskStatus status) {
		this.status = status;
	}

	/**
	 * TO_DO and IN_PROGRESS count as open.
	 */
	@JsonIgnore
	public boolean isOpen() {
		return TaskStatus.TO_DO.equals(status) || TaskStatus.IN_PROGRESS.equals(status);
	}

	/**
	 * DONE and NOT_DONE count as closed, so no status is both open and closed.
	 */
	@JsonIgnore
	public boolean isClosed() {
		return TaskStatus.DONE.equals(status) || TaskStatus.NOT_DONE.equals(status);
	}

	public TaskFrequency getFrequency() {
		return frequency;
	}

	public void setFrequency(TaskFrequency frequency) {
		this.frequency = frequency;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public Integer getOverdueDays() {
		return overdueDays;
	}

	public Measure getProductionThreshold() {
		return productionThreshold;
	}

	public void setProductionThreshold(Measure productionThreshold) {
		this.productionThreshold = productionThreshold;
	}

	public Measure getDueProductionValue() {
		return dueProductionValue;
	}

	public void setDueProductionValue(Measure dueProductionValue) {
		this.dueProductionValue = dueProductionValue;
	}

	public boolean isMissed() {
		return missed;
	}

	public Date getTaskDate() {
		return taskDate;
	}

	public void setTaskDate(Date taskDate) {
		this.taskDate = taskDate;
	}

	public Date getCompletionDate() {
		return completionDate;
	}

	public void setCompletionDate(Date completionDate) {
		this.completionDate = completionDate;
	}

	@JsonIgnore
	public boolean isSynced() {
		return _synced;
	}

	public void setSynced(boolean synced) {
		_synced = synced;
	}

	@Override
	public String toString() {
		// Shows the status, then the name, for example "[TO_DO] Clean drum".
		return String.format("[%s] %s", status, name);
	}
}
