/*
 * Uploads pending work as a Runnable through the CsarConnection in three steps. It first handles
 * each given roast file, then every between-batch log file the RoastPersister lists, then the user
 * and machine preference files in the outbox. A failure in one item is logged and the rest still
 * run. At the end fireRoastsUploaded gets the number of roasts uploaded, or -1 if anything failed.
 */
package org.pelviria.roastingintelligence.tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.util.BetweenBatchLogFilters;

public class RoastUploader extends AbstractMessagePublisher implements Runnable {

	private static final Log _log = LogFactory.getLog(RoastUploader.class);

	private final AppModel _appModel;
	private final CsarConnection _connection;
	private final RoastPersister _roastPersister;
	private final File[] _files;

	public RoastUploader(final AppModel appModel, final CsarConnection connection, final RoastPersister roastPersister, final File[] files) {
		_appModel = appModel;
		_connection = connection;
		_roastPersister = roastPersister;
		_files = files;
	}

	@Override
	public void run() {
		int count = 0;
		boolean failed = false;
		for (final File file : _files) {
			try {
				final Roast roast = loadRoast(file);
				// A lot with no id is taken as a roast not yet started on the server, so it is
				// started and saved again before it is finished.
				if (roast.getLot().getId() == null) {
					_connection.startRoast(roast);
					_roastPersister.save(roast);
				}
				if (roast.getScheduledId() != null) {
					// the roasted schedule has left the app's list, so it is sent by its id
					final Scheduled scheduled = new Scheduled();
					scheduled.setId(roast.getScheduledId());
					scheduled.setDone(true);
					_connection.updateScheduled(scheduled, roast.getLot());
				}
				// The move and the count are reached only when every server call above succeeded;
				// any exception skips both, so the roast file stays where it was.
				_connection.finishRoast(roast);
				_roastPersister.move(roast);
				count++;
				_log.info("Uploaded roast " + file.getName());
			} catch (Exception ex) {
				_log.error("Error uploading roast " + file.getName(), ex);
				failed = true;
			}
		}
		// A log is moved into the sent directory only after it is stored; REPLACE_EXISTING
		// overwrites a file of the same name already there.
		for (final File file : _roastPersister.getFilesToUpload(BetweenBatchLogFilters.FILE_FILTER)) {
			try {
				_connection.storeBetweenBatchLog(_roastPersister.loadBetweenBatchLog(file));
				Files.move(file.toPath(), new File(_appModel.getSentDirectory(), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception ex) {
				_log.error("Error uploading between batch log " + file.getName(), ex);
				failed = true;
			}
		}
		try {
			uploadPreferences();
		} catch (Exception ex) {
			_log.error("Error uploading preferences", ex);
			failed = true;
		}
		// For example, 3 roasts uploaded with no error gives 3, while one failed preference upload
		// gives -1 even though all the roasts went through.
		_appModel.fireRoastsUploaded(failed ? -1 : count);
	}

	// the roast already held in the recent roasts is uploaded in place, so that it shows as synced
	private Roast loadRoast(final File file) throws IOException {
		// The file name must equal the roast's start date formatted as yyyyMMdd_HHmmss_SSS.json
		// with Locale.US, so a file matches only an unsynced roast started at that exact
		// millisecond; with no match the file is read from disk.
		for (final Roast roast : _appModel.getRecentRoasts()) {
			if (!roast.isSynced() && roast.getStartDate() != null
					&& file.getName().equals(String.format(Locale.US, "%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", roast.getStartDate()))) {
				return roast;
			}
		}
		return _roastPersister.load(file);
	}

	private void uploadPreferences() throws IOException {
		final File preferencesFile = new File(_appModel.getOutboxDirectory(), AppModel.PREFERENCES_FILE);
		// The file is deleted only after storeUserPreferences returns, so a failed upload leaves
		// it in the outbox.
		if (preferencesFile.exists()) {
			_connection.storeUserPreferences(Files.readString(preferencesFile.toPath(), Defaults.CHARSET));
			Files.delete(preferencesFile.toPath());
		}
		final File machineFile = new File(_appModel.getOutboxDirectory(), AppModel.MACHINE_FILE);
		final Long machineId = _appModel.getPreferences().getSelectedMachineId();
		// With no selected machine, the machine file stays in the outbox and is not sent.
		if (machineFile.exists() && machineId != null) {
			_connection.storeMachinePreferences(machineId, Files.readString(machineFile.toPath(), Defaults.CHARSET));
			Files.delete(machineFile.toPath());
		}
	}
}
