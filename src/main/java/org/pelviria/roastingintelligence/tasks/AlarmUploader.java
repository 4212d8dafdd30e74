/*
 * Uploads the alarm preferences waiting in the outbox file alarms.json and deletes the file once
 * the uploaded text matches what the file holds.
 */
package org.pelviria.roastingintelligence.tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.remote.CsarConnection;

public class AlarmUploader extends AbstractMessagePublisher implements Runnable {

	private static final Log _log = LogFactory.getLog(AlarmUploader.class);

	private final AppModel _appModel;
	private final CsarConnection _connection;

	public AlarmUploader(final AppModel appModel, final CsarConnection connection) {
		_appModel = appModel;
		_connection = connection;
	}

	@Override
	public void run() {
		final File alarmsFile = new File(_appModel.getOutboxDirectory(), "alarms.json");
		if (alarmsFile.exists()) {
			try {
				String alarms;
				// The file is read again after each upload; if it was rewritten meanwhile, the
				// newer text is sent too, so deleting it does not drop changes that were never
				// uploaded.
				do {
					alarms = Files.readString(alarmsFile.toPath(), Defaults.CHARSET);
					_connection.storeAlarmsPreferences(alarms);
				} while (!alarms.equals(Files.readString(alarmsFile.toPath(), Defaults.CHARSET)));
				Files.delete(alarmsFile.toPath());
				_log.info("Alarms uploaded");
			} catch (IOException | RuntimeException ex) {
				_log.warn("Error uploading alarms", ex);
			}
		}
	}
}
