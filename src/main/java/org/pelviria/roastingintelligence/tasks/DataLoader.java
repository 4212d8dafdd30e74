/*
 * Refreshes server data for one machine: it fetches the machine, its profiles with their goals,
 * reference roasts and analyses, the lots, workers, consistency checks and schedules, and
 * assembles them into a copy of the model's Data. The copy goes to the AppModel only at the end,
 * followed by the sync time and the data-received event, so listeners see one complete update.
 */
package org.pelviria.roastingintelligence.tasks;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.util.Collect;
import com.pelviria.util.model.Unit;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.CollectionUtil;
import org.pelviria.roastingintelligence.util.Messages;

public class DataLoader extends AbstractMessagePublisher implements Runnable {

	private final CsarConnection _connection;
	private final Long _machineId;
	private final AppModel _appModel;

	public DataLoader(final CsarConnection connection, final Long machineId, final AppModel appModel) {
		_connection = connection;
		_machineId = machineId;
		_appModel = appModel;
	}

	@Override
	public void run() {
		final Machine machine = _connection.getMachine(_machineId);
		final String groupCode = machine.getGroup().getCode();
		// A group on hold only raises a critical message; loading continues.
		if (_connection.isGroupOnHold(groupCode)) {
			publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("Your account has been put on hold!"));
		}
		// Works on a copy so the model's current data stays as it is until setData; the machine
		// replaces any earlier entry with the same id.
		final Data data = new Data(_appModel.getData());
		final Map<Long, Machine> machines = new LinkedHashMap<>(data.getMachines());
		machines.put(machine.getId(), machine);
		data.setMachines(machines);

		// Reference roast records are fetched in the temperature unit taken from the preferences.
		final Unit temperatureUnit = _appModel.getPreferences().getUnit(Unit.CELSIUS);
		final Map<Long, Profile> profiles = new LinkedHashMap<>();
		final Map<Long, Roast> references = new HashMap<>();
		final Map<Long, Analysis> analyses = new HashMap<>();
		final Map<Long, Collection<Goal>> goals = new HashMap<>();
		final Collection<Goal> groupGoals = _connection.getGoals(groupCode);
		for (final Profile profile : _connection.getProfiles(_machineId)) {
			profiles.put(profile.getId(), profile);
			// A profile receives every group goal that is global or lists its id; a goal naming
			// profiles 3 and 7 goes only to those two, a global one to all.
			goals.put(profile.getId(), groupGoals.stream().filter(g -> g.isGlobal() || g.getProfiles().contains(profile.getId())).toList());
			final Long referenceLotId = profile.getReference();
			if (referenceLotId != null) {
				// References are keyed by profile id but analyses by lot id, and cupping and
				// physical analyses share that map, so a later entry for the same lot replaces an
				// earlier one.
				references.put(profile.getId(), _connection.getProcessingRecord(referenceLotId, temperatureUnit));
				analyses.put(referenceLotId, _connection.getLatestCuppingAnalysis(referenceLotId));
			}
			for (final BlendComponent component : profile.getComponents()) {
				// Only the first lot of each blend component gets a physical analysis.
				final Long lotId = Collect.first(component.getLotIds());
				if (lotId != null) {
					analyses.put(lotId, _connection.getLatestPhysicalAnalysis(lotId));
				}
			}
		}
		data.setProfiles(profiles);
		data.setReferences(references);
		data.setAnalyses(analyses);
		data.setGoals(goals);
		data.setLots(CollectionUtil.toMap(_connection.getLots(machine, false)));
		data.setWorkers(_connection.getRoastPersons(machine));
		_appModel.getPreferences().setCurvePredictionRequestInterval(_connection.getCurvePredictionInterval());

		// Checks are requested only for lots of synced recent roasts; with none, no request is
		// made and the checks map stays empty.
		final List<Long> roastedLotIds = _appModel.getRecentRoasts().stream().filter(Roast::isSynced).map(r -> r.getLot().getId())
				.filter(Objects::nonNull).toList();
		final Map<Long, LotConsistencyCheck> checks = new HashMap<>();
		if (!roastedLotIds.isEmpty()) {
			for (final LotConsistencyCheck check : _connection.getLotConsistencyChecks(groupCode, roastedLotIds)) {
				checks.put(check.getLot(), check);
			}
		}
		data.setChecks(checks);

		_appModel.setScheduledRoasts(_connection.getSchedules(_machineId));
		// setData comes after the schedules and before the sync time and event, so when the event
		// fires all new values are in place.
		_appModel.setData(data);
		_appModel.setSyncTime(System.currentTimeMillis());
		_appModel.fireCsarDataReceived();
	}
}
