/*
 * Declares the operations the client performs against the remote service. These cover setup and
 * opening, and reads of users, groups, machines, lots, profiles, roast records, analyses,
 * schedules, goals and tasks. They also cover writes for roast progress, lots, schedules and
 * between-batch logs. The rest are curve and first-crack predictions, and loading or storing
 * preferences as strings. Extending Closeable lets callers release a connection with
 * try-with-resources.
 */
package org.pelviria.roastingintelligence.remote;

import com.pelviria.util.model.Unit;

import java.io.Closeable;
import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.SortedMap;

import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Group;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.User;
import org.pelviria.roastingintelligence.model.WorkerTask;

public interface CsarConnection extends Closeable {

	void init(final String clientName, final String baseUrl);
	
	void open();
	
	void log();
	
	/**
	 * Returns the URL of the created ticket; the attachment is a local file.
	 */
	URL createSupportTicket(final String subject, final String description, final File attachment);
	
	User getUser(String userName);

	Collection<Group> getGroups();
	
	String getGroupAccountManager(String groupName);
	
	boolean isGroupOnHold(String groupName);
	
	Machine getMachine(Long machineId);
	
	Collection<Machine> getMachines();

	Collection<String> getRoastPersons(Machine machine);
	
	Collection<Profile> getProfiles(Long machineId);

	/**
	 * includeDropped widens the listing to dropped lots as well.
	 */
	Collection<Lot> getLots(Machine machine, boolean includeDropped);

	void updateLot(Lot lot);

	Roast getProcessingRecord(Long prid, Unit tempUnit);

	Collection<BetweenBatchLog> getBetweenBatchLogs(Collection<Long> lotIds);
	
	Analysis getLatestCuppingAnalysis(Long lotId);

	Analysis getLatestPhysicalAnalysis(Long lotId);
	
	/**
	 * Group ids are typed Long here and for tasks, but String for goals and consistency checks, so
	 * callers convert as needed.
	 */
	Collection<Scheduled> getSchedules(Long groupId);
	
	Collection<Goal> getGoals(final String groupId);
	
	Collection<LotConsistencyCheck> getLotConsistencyChecks(String groupId, Collection<Long> lotIds);
	
	void markReference(Long profileId, Long lotId);
	
	boolean updateScheduled(Scheduled scheduled, Lot roastedLot);
	
	boolean updateScheduled(Scheduled scheduled);
	
	/**
	 * Returns a Lot for the roast's output. The read-only implementation fills in and returns the
	 * roast's own lot.
	 */
	Lot startRoast(Roast roast);

	void finishRoast(Roast roast);

	void update(Roast roast);

	void update(WorkerTask task);

	void storeBetweenBatchLog(UnsavedBetweenBatchLog unsavedBetweenBatchLog);

	Collection<WorkerTask> getTasks(final Long groupId);
	
	int getCurvePredictionInterval();

	double[] getCurvePrediction(final Machine machine, final Measure measure, final Unit unit, final SortedMap<Long, Double> measuredValues, final SortedMap<Long, Double> profileValues);

	long[] getFirstCrackPrediction(final Machine machine, final Measure measure, final Unit unit, final SortedMap<Long, Double> measuredValues);
	
	Double getFlickPrediction(final Machine machine, final Measure measure, final Unit unit, final SortedMap<Long, Double> measuredValues, final SortedMap<Long, Double> rorValues);
	
	/**
	 * Preferences travel as opaque strings. Machine preferences are keyed by machine id; user and
	 * alarm preferences are not.
	 */
	String loadPreferences(final long machineId);
	
	String loadAlarmsPreferences();
	
	void storeUserPreferences(final String data);
	
	void storeMachinePreferences(final long machineId, final String data);
	
	void storeAlarmsPreferences(final String data);
}
