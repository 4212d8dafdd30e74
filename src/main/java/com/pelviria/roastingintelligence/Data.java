package com.pelviria.roastingintelligence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;

/** The data synchronised from the server, kept in the data cache: by id (references by profile id, analyses and checks by lot id) and the roast technicians. */
public class Data implements Cloneable {

	private Map<Long, Machine> _machines = new HashMap<>();
	private Map<Long, Profile> _profiles = new HashMap<>();
	private Map<Long, Roast> _references = new HashMap<>();
	private Map<Long, Lot> _lots = new HashMap<>();
	private Map<Long, Analysis> _analyses = new HashMap<>();
	private Map<Long, LotConsistencyCheck> _checks = new HashMap<>();
	private Collection<String> _workers = new ArrayList<>();
	private Collection<Goal> _goals = new ArrayList<>();

	public Data() {
	}

	public Data(final Data data) {
		_machines = new HashMap<>(data._machines);
		_profiles = new HashMap<>(data._profiles);
		_references = new HashMap<>(data._references);
		_lots = new HashMap<>(data._lots);
		_analyses = new HashMap<>(data._analyses);
		_checks = new HashMap<>(data._checks);
		_workers = new ArrayList<>(data._workers);
		_goals = new ArrayList<>(data._goals);
	}

	@Override
	public Data clone() {
		return new Data(this);
	}

	public Map<Long, Machine> getMachines() {
		return _machines;
	}

	public void setMachines(final Map<Long, Machine> machines) {
		_machines = machines;
	}

	public Map<Long, Profile> getProfiles() {
		return _profiles;
	}

	public void setProfiles(final Map<Long, Profile> profiles) {
		_profiles = profiles;
	}

	public Map<Long, Roast> getReferences() {
		return _references;
	}

	public void setReferences(final Map<Long, Roast> references) {
		_references = references;
	}

	public Map<Long, Lot> getLots() {
		return _lots;
	}

	public void setLots(final Map<Long, Lot> lots) {
		_lots = lots;
	}

	public Map<Long, Analysis> getAnalyses() {
		return _analyses;
	}

	public void setAnalyses(final Map<Long, Analysis> analyses) {
		_analyses = analyses;
	}

	public Map<Long, LotConsistencyCheck> getChecks() {
		return _checks;
	}

	public void setChecks(final Map<Long, LotConsistencyCheck> checks) {
		_checks = checks;
	}

	public Collection<String> getWorkers() {
		return _workers;
	}

	public void setWorkers(final Collection<String> workers) {
		_workers = workers;
	}

	public Collection<Goal> getGoals() {
		return _goals;
	}

	public void setGoals(final Collection<Goal> goals) {
		_goals = goals;
	}
}
