/*
 * Fetches the machine list through the CsarConnection, puts it as a map into a new Data built from
 * the model's current data, sets that on the AppModel and then fires the CSAR-data-received event.
 */
package org.pelviria.roastingintelligence.tasks;

import com.pelviria.roastingintelligence.Data;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.CollectionUtil;

public class MachineLoader extends AbstractMessagePublisher implements Runnable {

	private final CsarConnection _connection;
	private final AppModel _appModel;

	public MachineLoader(final CsarConnection connection, final AppModel appModel) {
		_connection = connection;
		_appModel = appModel;
	}

	@Override
	public void run() {
		final Data data = new Data(_appModel.getData());
		data.setMachines(CollectionUtil.toMap(_connection.getMachines()));
		_appModel.setData(data);
		// Fired after setData, so listeners that read the model see the new machines.
		_appModel.fireCsarDataReceived();
	}
}
