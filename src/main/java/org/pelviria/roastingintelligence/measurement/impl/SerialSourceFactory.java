/*
 * Shared base for factories whose sources talk over a serial port. getParameters offers one
 * refreshable serialPort parameter whose options come from the ports found when refresh runs.
 * setup takes the chosen value, rejects a blank one and derives _serialPortName, which subclasses
 * hand to their sources. On Linux, setup first checks membership in the dialout group and warns
 * with a dialog if it is missing.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javafx.scene.control.Alert;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.RefreshableSourceParameter;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.util.Messages;

public abstract class SerialSourceFactory implements MeasurementSourceFactory {

    private static final Log _log = LogFactory.getLog(SerialSourceFactory.class);

    protected static final String PARAM_SERIAL_PORT = "serialPort";

    /**
     * Port as selected, e.g. /dev/ttyUSB0; refresh still lists it even when it is no longer
     * detected.
     */
    protected String _serialPort;

    /**
     * Same port with a leading /dev/ removed, e.g. ttyUSB0; a name such as COM3 stays unchanged.
     */
    protected String _serialPortName;

    @Override
    public int getChannelCount() {
        return 0;
    }

    @Override
    public String[] getTypes() {
        return new String[] { "Default" };
    }

    /**
     * Does nothing off Linux and never blocks setup: every failure is only logged.
     */
    protected void checkLinuxGroupMembership(String group) {
        if (!SystemUtils.IS_OS_LINUX) {
            return;
        }

        try {
            // Tests only the first output line of groups, with a substring match. A missing line,
            // a failed command or the alert throwing all end in the catch.
            final Process groupsCommand = Runtime.getRuntime().exec("groups");
            try (final BufferedReader outputReader = new BufferedReader(new InputStreamReader(groupsCommand.getInputStream()))) {
                if (!outputReader.readLine().contains(group)) {
                    JavaFxUtil.showAlert(Alert.AlertType.WARNING,
                            null,
                            Messages.m_("System setup"),
                            Messages.m_("Execute the following command on the terminal:\n{0}",
                                    String.format("sudo usermod -a -G %s $(whoami)", group)) +
                            "\n\n" + Messages.m_("For the change to take effect you have to log out of your operating system account!"));
                }
            }
        } catch (Exception ex) {
            _log.warn("Error checking for group membership: " + group, ex);
        }
    }

	@Override
	public Set<SourceParameter> getParameters() {
	    // refresh returns an empty array unless the current parameters include serialPort. Off
	    // Windows each system name gets a /dev/ prefix. The display name appends the port
	    // description when that is non-blank and differs, ignoring case. A LinkageError from the
	    // serial library is logged, and the names gathered so far are returned.
	    final SourceParameter serialPortParameter = new RefreshableSourceParameter(PARAM_SERIAL_PORT, String.class, _serialPort) {
            @Override
            public String[] refresh(Collection<SourceParameter> currentParameters) {
                for (final SourceParameter parameter : currentParameters) {
                    if (PARAM_SERIAL_PORT.equals(parameter.getName())) {
                        final Set<String> portNames = new LinkedHashSet<>();
                        try {
                            for (final SerialPort serialPort : SerialPort.getCommPorts()) {
                                String systemPortName = serialPort.getSystemPortName();
                                if (!SystemUtils.IS_OS_WINDOWS) {
                                    systemPortName = "/dev/" + systemPortName;
                                }

                                String displayName = serialPort.getDescriptivePortName();
                                if (StringUtils.isNotBlank(serialPort.getPortDescription()) && !serialPort.getPortDescription().equalsIgnoreCase(displayName)) {
                                    displayName += " - " + serialPort.getPortDescription();
                                }
                                setOptionDisplayName(systemPortName, displayName);
                                portNames.add(systemPortName);
                            }
                            _log.info("Serial ports found: " + portNames);
                            // Keeps the stored selection offered while the port is absent, so the
                            // chosen value survives a refresh.
                            if ((_serialPort != null) && !portNames.contains(_serialPort)) {
                                portNames.add(_serialPort);
                            }
                        } catch (LinkageError ex) {
                            _log.error("Error searching for serial ports", ex);
                        }
                        return portNames.toArray(new String[portNames.size()]);
                    }
                }
                return new String[0];
            }
        };
        // Options stay empty until refresh is called.
        serialPortParameter.setOptions(new String[0]);
        final Set<SourceParameter> parameters = new LinkedHashSet<>();
        parameters.add(serialPortParameter);
        return Collections.unmodifiableSet(parameters);
	}

	@Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        _log.info("Parameters: " + StringUtils.strip(parameters.toString(), "{}"));
        for (SourceParameter parameter : parameters) {
            // The group check runs first, and the value is stored before validation, so a blank
            // value stays in _serialPort when the IllegalArgumentException is thrown. Other
            // parameters are ignored.
            if (PARAM_SERIAL_PORT.equals(parameter.getName())) {
                checkLinuxGroupMembership("dialout");
                _serialPort = parameter.getValue();
                if ((_serialPort == null) || (_serialPort.trim().length() == 0)) {
                    throw new IllegalArgumentException("Serial port required!");
                }
                _serialPortName = _serialPort.startsWith("/dev/")
                        ? _serialPort.substring(5)
                        : _serialPort;
            }
        }
    }

    @Override
    public String toString() {
    	return getClass().getSimpleName();
    }
}
