package org.pelviria.roastingintelligence.tasks;

import com.pelviria.roastingintelligence.Data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.remote.CsarConnection;

public class MachineLoader extends AbstractMessagePublisher implements Runnable {

	private final CsarConnection _connection;
	private final AppModel _appModel;

	public MachineLoader(final CsarConnection connection, final AppModel appModel) {
		_connection = connection;
		_appModel = appModel;
	}

	@Override
	public void run() {
		final Map<Long, Machine> machines = new LinkedHashMap<>();
		for (final Machine machine : _connection.getMachines()) {
			machines.put(machine.getId(), machine);
		}
		final Data data = new Data(_appModel.getData());
		data.setMachines(machines);
		_appModel.setData(data);
		_appModel.fireCsarDataReceived();
	}
}
