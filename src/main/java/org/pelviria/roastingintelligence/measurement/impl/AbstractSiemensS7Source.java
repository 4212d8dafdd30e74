/*
 * Base for sources that talk to an S7 PLC through the moka7 client. open connects once and sets
 * readiness on success, and close or a failed read clears it. Subclasses supply getValues and pass
 * read result codes to handleError.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.locks.ReentrantLock;

import net.sourceforge.snap7.moka7.S7Client;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public abstract class AbstractSiemensS7Source extends AbstractMeasurementSource
{
    private static final Log _log = LogFactory.getLog(AbstractSiemensS7Source.class);

    /**
     * The rack is always this constant; only the slot can be chosen through the constructor.
     */
    private static final int RACK = 0;
    private static final int SLOT = 0;

    private final InetAddress _ipAddress;
    private final int _slot;

    protected volatile S7Client _client;
    private volatile boolean _ready;
    /**
     * Makes open run one caller at a time so two clients can't be created at once; a caller that
     * arrives after a successful connect returns at once.
     */
    private ReentrantLock _connectLock = new ReentrantLock();

    public AbstractSiemensS7Source(MeasurementSourceFactory factory, InetAddress ipAddress, int slot)
    {
        super(factory);
        _ipAddress = ipAddress;
        _slot = slot;
    }

    public AbstractSiemensS7Source(MeasurementSourceFactory factory, InetAddress ipAddress)
    {
        this(factory, ipAddress, SLOT);
    }

    protected void handleError(int errorCode, byte[] buffer) throws IOException
    {
        if (errorCode != 0) {
            // A non-zero code closes the connection quietly, which clears readiness and notifies
            // listeners, and then throws with the code and the library's error text.
            IOUtils.closeQuietly(this);
            throw new IOException(String.format("Error reading from Siemens PLC: %s - %s", errorCode,
                    S7Client.ErrorText(errorCode)));
        } else {
            if (_log.isTraceEnabled()) {
                _log.trace(Arrays.toString(buffer));
            }
        }
    }

    @Override
    public void open()
    {
        _connectLock.lock();
        if (_ready) {
            _connectLock.unlock();
            return;
        }
        try {
            String ip = _ipAddress.getHostAddress();
            // Each attempt makes a fresh client, so a later open after a failure retries from
            // scratch.
            _client = new S7Client();
            _client.RecvTimeout = READ_TIMEOUT;
            int errorCode = _client.ConnectTo(ip, RACK, _slot);
            if (errorCode == 0) {
                _ready = true;
                fireStatusChanged();
            } else {
                _log.error(String.format("Error connecting to Siemens PLC (slot %s): %s - %s", _slot, errorCode,
                        S7Client.ErrorText(errorCode)));
            }
        } catch (Exception ex) {
            _log.error("Error opening PLC connection", ex);
        }
        _connectLock.unlock();
    }

    @Override
    public boolean isReady()
    {
        return _ready;
    }

    /**
     * Channels are ignored; the subclass's getValues decides which values exist.
     */
    @Override
    public void configure(Collection<Channel> channels)
    {
    }

    @Override
    public Double getValue(String channelName)
    {
        // Delegates to the subclass's getValues; an unknown name gives null.
        return getValues().get(channelName);
    }

    @Override
    public synchronized void close() throws IOException
    {
        // Needs open to have run first, since the client is created there; readiness drops before
        // disconnecting.
        _ready = false;
        _client.Disconnect();
        fireStatusChanged();
    }

}
