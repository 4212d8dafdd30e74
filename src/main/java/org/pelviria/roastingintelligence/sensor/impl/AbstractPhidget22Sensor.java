/*
 * Shared base for Phidget22 channel wrappers. Each subclass creates its device object and calls
 * setChannel and then addListeners in its constructor, and it supplies configure. open connects
 * through a network server when a system property holds an address, and otherwise opens a local
 * device. On attach the library triggers configure and then the registered listener. On detach or
 * error the cached reading is cleared to null, so getValue never shows a stale value. Subclass
 * change handlers write the volatile _value, and callers on other threads read it through
 * getValue.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import com.phidget22.AttachEvent;
import com.phidget22.AttachListener;
import com.phidget22.DetachEvent;
import com.phidget22.DetachListener;
import com.phidget22.ErrorCode;
import com.phidget22.ErrorEvent;
import com.phidget22.ErrorListener;
import com.phidget22.Net;
import com.phidget22.PhidgetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.sensor.SensorListenerPhidget22;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;

public abstract class AbstractPhidget22Sensor
        implements SensorPhidget22, AttachListener, DetachListener, ErrorListener {

    private final Log _log = LogFactory.getLog(AbstractPhidget22Sensor.class);

    /**
     * Latest converted reading, written from library event callbacks and read through getValue,
     * hence volatile; null until the first event arrives and again after a detach or error.
     */
    protected volatile Double _value;

    protected final int _channel;
    protected final boolean _isHubPortDevice;

    /**
     * Sampling interval that subclasses pass to setDataInterval in configure, in the milliseconds
     * used by the Phidget22 API.
     */
    protected final int _dataInterval;

    private SensorListenerPhidget22 _listener;

    public AbstractPhidget22Sensor(int channel, boolean isHubPortDevice, int dataInterval) {
        _channel = channel;
        _isHubPortDevice = isHubPortDevice;
        _dataInterval = dataInterval;
    }

    private String getIpAddress() {
        return System.getProperty("org.pelviria.roastingintelligence.phidgets.ip");
    }

    /**
     * Uses port 5001 when the property is unset; a non-numeric value makes Integer.valueOf throw
     * NumberFormatException, which open does not catch.
     */
    private int getPort() {
        final String portProperty = System.getProperty("org.pelviria.roastingintelligence.phidgets.port");
        if (portProperty != null) {
            return Integer.valueOf(portProperty);
        }
        return 5001;
    }

    @Override
    public void open() {
        try {
            final String ipAddress = getIpAddress();
            if (ipAddress != null) {
                final int port = getPort();

                try {
                    // Registers a server named remote with no password; the name is shared, so
                    // every sensor opened remotely registers the same entry.
                    Net.addServer("remote", ipAddress, port, "", 0);
                } catch (PhidgetException ex) {
                    // DUPLICATE means another sensor already registered the remote server, so the
                    // existing entry is reused; any other error rethrows to the outer catch, where
                    // it is only logged.
                    if (!ex.getErrorCode().equals(ErrorCode.DUPLICATE)) {
                        throw ex;
                    }
                }

                _log.info(String.format("Connecting to %s server @%s:%d ", getPhidgetName(), ipAddress, port));
                // Remote or local must be chosen before open is called, since these settings
                // decide which devices the channel may match.
                getPhidget().setIsRemote(true);
                getPhidget().open();
            } else {
                _log.info("Opening " + getPhidgetName());
                getPhidget().setIsLocal(true);
                getPhidget().open();
            }
        } catch (PhidgetException ex) {
            // Failures are logged and not rethrown, so a caller cannot tell from open whether the
            // device was opened.
            _log.error("Error opening " + getPhidgetName(), ex);
        }
    }

    @Override
    public void close() {
        try {
            _log.info("Close " + getPhidgetName());
            getPhidget().close();
        } catch (PhidgetException ex) {
            _log.error("Error closing " + getPhidgetName(), ex);
        }
    }

    /**
     * Builds log labels such as "TemperatureSensor (Channel 0)" or "VoltageRatioInput (Hub Port
     * 2)"; if the device properties cannot be read, it falls back to the bare class name.
     */
    @Override
    public String getPhidgetName() {
        try {
            if (getPhidget().getIsHubPortDevice()) {
                return String.format("%s (Hub Port %d)", getPhidget().getClass().getSimpleName(),
                        getPhidget().getHubPort());
            } else {
                return String.format("%s (Channel %d)", getPhidget().getClass().getSimpleName(),
                        getPhidget().getChannel());
            }
        } catch (PhidgetException e) {
            _log.error("Error accessing phidget " + getPhidget().getClass().getSimpleName(), e);
            return getPhidget().getClass().getSimpleName();
        }
    }

    /**
     * For a hub port device, the index becomes the hub port and the channel inside it is fixed at
     * 0; for example, setChannel(3, true) addresses hub port 3, channel 0. Otherwise the index is
     * the device channel.
     */
    @Override
    public void setChannel(int channel, boolean isHubPortDevice) throws PhidgetException {
        if (isHubPortDevice) {
            getPhidget().setIsHubPortDevice(true);
            getPhidget().setHubPort(channel);
            getPhidget().setChannel(0);
        } else {
            getPhidget().setIsHubPortDevice(false);
            getPhidget().setChannel(channel);
        }
    }

    @Override
    public Double getValue() {
        return _value;
    }

    @Override
    public void setValue(Double value) {
        _value = value;
    }

    /**
     * Runs on every attach, including re-attaches after a detach, so settings and the change
     * subscription are applied again each time; configure errors are logged and the listener is
     * still notified.
     */
    @Override
    public void onAttach(AttachEvent ae) {
        if (_log.isInfoEnabled()) {
            _log.info(getPhidgetName() + " attached");
        }
        try {
            configure();
        } catch (PhidgetException e) {
            _log.error("Error configuring sensor " + getPhidgetName(), e);
        }
        // setListener must have been called before the device attaches, because _listener is used
        // here without a null check.
        _listener.sensorAttached();
    }

    @Override
    public void onDetach(DetachEvent de) {
        if (_log.isInfoEnabled()) {
            _log.info(getPhidgetName() + " detached");
        }
        // The reading is cleared before the listener runs, so a listener reacting to the detach
        // already sees getValue return null.
        setValue(null);
        _listener.sensorDetached();
    }

    /**
     * Logs the error code and message and clears the reading; unlike onDetach, it does not notify
     * the listener.
     */
    @Override
    public void onError(ErrorEvent ee) {
        if (_log.isErrorEnabled()) {
            final int errorNo = ee.getCode().getCode();
            final String errorMessage = ee.getSource().getClass().getSimpleName() +
                    " error " + errorNo + ": " + ee.getCode().getMessage();
            _log.error(errorMessage);
        }
        setValue(null);
    }

    /**
     * Must run after the subclass has created its device object, because getPhidget returns that
     * field; this registers onAttach, onDetach and onError with the library.
     */
    protected void addListeners() {
        getPhidget().addAttachListener(this);
        getPhidget().addDetachListener(this);
        getPhidget().addErrorListener(this);
    }

    @Override
    public SensorListenerPhidget22 getListener() {
        return _listener;
    }

    @Override
    public void setListener(SensorListenerPhidget22 listener) {
        _listener = listener;
    }

}
