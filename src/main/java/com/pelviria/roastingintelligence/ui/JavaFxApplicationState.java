/*
 * Holds the UI's observable session state as JavaFX properties, so views can bind to or listen on
 * each flag. Phase is the central value: setPhase writes it and also derives roastInProgress,
 * which no other method sets. Leaving the in-progress phases also clears the autoMarkedEvents set,
 * which callers fill through the live set that getAutoMarkedEvents returns. The replay,
 * consistency, sync, schedule and between-batch values are independent, and each has its own get,
 * set and property accessors.
 */
package com.pelviria.roastingintelligence.ui;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class JavaFxApplicationState {
	/**
	 * STARTUP is the initial phase; the enum order itself is not used by this class.
	 */
	public static enum Phase {
		STARTUP, SETUP, DETECTING, ROASTING, STOPPED;
	}
	
	/**
	 * DETECTING, ROASTING and STOPPED count as a roast in progress, while STARTUP and SETUP do
	 * not.
	 */
	private final EnumSet<Phase> roastInProgressStates = EnumSet.of(Phase.DETECTING, Phase.ROASTING, Phase.STOPPED);
	
	/**
	 * Starting at STARTUP matches roastInProgress starting false, since STARTUP is outside
	 * roastInProgressStates.
	 */
	private final ObjectProperty<Phase> phase = new SimpleObjectProperty<>(Phase.STARTUP);
	private final BooleanProperty replayAvailable = new SimpleBooleanProperty(false);
	private final BooleanProperty replayEnabled = new SimpleBooleanProperty(false);
	private final BooleanProperty replayStarted = new SimpleBooleanProperty(false);
	private final BooleanProperty replaying = new SimpleBooleanProperty(false);
	private final BooleanProperty roastInProgress = new SimpleBooleanProperty(false);
	private final BooleanProperty roastConsistent = new SimpleBooleanProperty(false);
	/**
	 * Null until setLastSynced is first called.
	 */
	private final StringProperty lastSynced = new SimpleStringProperty();
	/**
	 * Nullable, and null until a value is set.
	 */
	private final ObjectProperty<Long> scheduled = new SimpleObjectProperty<>();
	private final BooleanProperty betweenBatchStopped = new SimpleBooleanProperty(false);
	
	/**
	 * Plain strings with no ordering; duplicates collapse, and the set persists across phase
	 * changes until the roast is left.
	 */
	private final Set<String> autoMarkedEvents = new HashSet<>();

	public ObjectProperty<Phase> phaseProperty() {
		return phase;
	}
	
	public Phase getPhase() {
		return phase.get();
	}
	
	public void setPhase(Phase phase) {
		assert phase != null;
		// The old phase is read before it is overwritten. For example, ROASTING to SETUP clears
		// the set, ROASTING to STOPPED keeps it, and STARTUP to SETUP does nothing.
		if (roastInProgressStates.contains(this.phase.get()) && !roastInProgressStates.contains(phase))
			autoMarkedEvents.clear();
		
		this.phase.set(phase);
		// Derived here on every phase change, so roastInProgress stays in step with phase.
		roastInProgress.set(roastInProgressStates.contains(phase));
	}

	public BooleanProperty replayAvailableProperty() {
		return replayAvailable;
	}
	
	public boolean isReplayAvailable() {
		return replayAvailable.get();
	}
	
	public void setReplayAvailable(boolean replayAvailable) {
		this.replayAvailable.set(replayAvailable);
	}

	public BooleanProperty replayEnabledProperty() {
		return replayEnabled;
	}
	
	public boolean isReplayEnabled() {
		return replayEnabled.get();
	}
	
	public void setReplayEnabled(boolean replayEnabled) {
		this.replayEnabled.set(replayEnabled);
	}

	public BooleanProperty replayStartedProperty() {
		return replayStarted;
	}
	
	public boolean isReplayStarted() {
		return replayStarted.get();
	}
	
	public void setReplayStarted(boolean replayStarted) {
		this.replayStarted.set(replayStarted);
	}

	public BooleanProperty replayingProperty() {
		return replaying;
	}
	
	public boolean isReplaying() {
		return replaying.get();
	}
	
	public void setReplaying(boolean replaying) {
		this.replaying.set(replaying);
	}

	public BooleanProperty roastInProgressProperty() {
		return roastInProgress;
	}
	
	public boolean getRoastInProgress() {
		return roastInProgress.get();
	}
	
	public boolean getRoastConsistent() {
		return roastConsistent.get();
	}
	
	public void setRoastConsistent(boolean roastConsistent) {
		this.roastConsistent.set(roastConsistent);
	}

	public BooleanProperty roastConsistentProperty() {
		return roastConsistent;
	}
	
	public StringProperty lastSyncedProperty() {
		return lastSynced;
	}
	
	public String getLastSynced() {
		return lastSynced.get();
	}
	
	public void setLastSynced(String lastSynced) {
		this.lastSynced.set(lastSynced);
	}
	
	public ObjectProperty<Long> scheduledProperty(){
		return scheduled;
	}
	
	public Long getScheduled(){
		return scheduled.get();
	}
	
	public void setScheduled(Long scheduled){
		this.scheduled.set(scheduled);
	}
	
	/**
	 * Returns the live set rather than a copy, so callers' additions are visible here and are
	 * wiped by setPhase.
	 */
	public Set<String> getAutoMarkedEvents(){
		return autoMarkedEvents;
	}
	
	public BooleanProperty betweenBatchStoppedProperty() {
		return betweenBatchStopped;
	}
	
	public boolean isBetweenBatchStopped()
	{
		return betweenBatchStopped.get();
	}
	
	public void setBetweenBatchStopped(boolean stopped)
	{
		betweenBatchStopped.set(stopped);
	}
}
