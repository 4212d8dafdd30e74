/*
 * Compares the running application version with a version file published next to the webstart
 * codebase. Through the message listener it warns the user when an update is recommended and
 * raises a critical message when one is required. The file's first line is the latest version,
 * which is only logged; the optional second and third lines hold the recommended and required
 * minimums.
 */
package org.pelviria.roastingintelligence;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Messages;

public class VersionChecker implements Runnable {
    private static final Log _log = LogFactory.getLog(VersionChecker.class);

    private final MessageListener _messageListener;
    private final Version _version;
    private Version _lastestVersion;
    private Version _recommendedVersion;
    private Version _requiredVersion;

    public VersionChecker(final MessageListener messageListener, final Version version) {
        super();
        _messageListener = messageListener;
        _version = version;
    }

    @Override
    public void run() {
        String line = null;
        // Without the webstart.codebase system property there is nowhere to fetch from, so the
        // check is skipped with a warning.
        String urlWebstart = System.getProperty("webstart.codebase");
        if (urlWebstart != null) {
            _log.info("Retrieving version file " + urlWebstart + "/version5.txt");
            BufferedReader reader = null;
            try {
                final URL versionFileUrl = new URL(urlWebstart + "/version5.txt");
                URLConnection connection;
                connection = versionFileUrl.openConnection();
                // Connect and read timeouts of 9000 ms each bound how long an unreachable server
                // can hold this runnable.
                connection.setConnectTimeout(9000);
                connection.setReadTimeout(9000);
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                line = reader.readLine();
                _lastestVersion = new Version(line);
                _log.info(MessageFormat.format("Latest version is {0}", _lastestVersion));
                line = reader.readLine();
                if (line != null) {
                    _recommendedVersion = new Version(line);
                    _log.info(MessageFormat.format("Recommended version is {0}", _recommendedVersion));
                }
                line = reader.readLine();
                if (line != null) {
                    _requiredVersion = new Version(line);
                    _log.info(MessageFormat.format("Required version is {0}", _requiredVersion));
                }
            } catch (Exception ex) {
                // Any read or parse failure ends the run before the comparison, so no message is
                // published; the finally block still closes the reader.
                throw new RuntimeException("Error checking versions", ex);
            } finally {
                IOUtils.closeQuietly(reader);
            }
            // The required check comes first: a version below both minimums gets only the critical
            // message, and the recommended check runs only when the required one passes or is
            // absent.
            if (_requiredVersion != null && _version.compareTo(_requiredVersion) < 0) {
                _messageListener.publishMessage(MessageListener.MessageType.CRITICAL,
                        Messages.m_("Your current application version ({0}) is lower than the minimum required version ({1})!\nPlease install an update from {2}!", _version,
                                _requiredVersion, urlWebstart));
            } else if (_recommendedVersion != null && _version.compareTo(_recommendedVersion) < 0) {
                _messageListener.publishMessage(MessageListener.MessageType.WARN,
                        Messages.m_("Your current application version ({0}) is lower than the recommended version ({1})!\nPlease install an update from {2}!", _version,
                                _recommendedVersion, urlWebstart));
            }
        } else {
            _log.warn("No webstart URL set. Aborting version check.");
        }
    }
}
