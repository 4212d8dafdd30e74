/*
 * Reads values from an S7 PLC through the moka7 client: open connects to rack 0, slot 0, and
 * getValues reads the first 104 bytes of data block 84 and decodes six floats into a map keyed by
 * the same measure names as BuhlerPlcSource. Reads and connection changes synchronize on the
 * instance, and the volatile client lets isReady see the latest connection without locking. open
 * must run before close; while unconnected, and after any failed read, the result is an empty map.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.snap7.moka7.S7;
import net.sourceforge.snap7.moka7.S7Client;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * S7 channel mapping:
 *
 * DB84.DBD0 Drum Speed
 * DB84.DBD8 Bean Temperature
 * DB84.DBD20 Drum Airflow
 * DB84.DBD44 Drum Pressure
 * DB84.DBD72 Air inlet to afterburner
 * DB84.DBD100 Burner Temperature
 */
public class BuhlerPlcV2Source extends AbstractMeasurementSource {
    private static final Log _log = LogFactory.getLog(GiesenPlcSource.class);

    private static final int RACK = 0;
    private static final int SLOT = 0;

    private static final int DB = 84;
    /**
     * Reading starts at DBD0, so buffer index equals DBD offset; the last float at 100 ends at
     * byte 104, exactly this length.
     */
    private static final int LENGTH = 104;

    private final InetAddress _ipAddress;

    private volatile S7Client _client;

    public BuhlerPlcV2Source(MeasurementSourceFactory factory, InetAddress ipAddress) {
        super(factory);
        _ipAddress = ipAddress;
    }

    @Override
    public synchronized void open() {
        try {
            String ip = _ipAddress.getHostAddress();
            _client = new S7Client();
            _client.RecvTimeout = 300;
            // Only a zero return counts as connected and notifies listeners; other codes are
            // logged with the library's text for them.
            int errorCode = _client.ConnectTo(ip, RACK, SLOT);
            if (errorCode == 0) {
                fireStatusChanged();
            } else {
                _log.error(String.format("Error connecting to Buhler PLC: %s - %s", errorCode, S7Client.ErrorText(errorCode)));
            }
        } catch (Exception ex) {
            _log.error("Error opening PLC connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _client != null && _client.Connected;
    }

    @Override
    public void configure(Collection<Channel> channels) {
    }

    @Override
    public Double getValue(String channelName) {
        // Reads the whole block for every single lookup; a name not in the map gives null.
        return getValues().get(channelName);
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (isReady()) {
            try {
                byte[] buffer = new byte[LENGTH];
                int errorCode = _client.ReadArea(S7Client.S7AreaDB, DB, 0, LENGTH, buffer);
                if (errorCode != 0) {
                    _log.error(String.format("Error reading from Buhler PLC: %s - %s", errorCode, S7Client.ErrorText(errorCode)));
                    return Collections.emptyMap();
                }

                if (_log.isTraceEnabled()) {
                    _log.trace(Arrays.toString(buffer));
                }

                Map<String, Double> values = new HashMap<>();

                float drumSpeed = S7.GetFloatAt(buffer, 0);
                values.put("drumSpeed", (double) drumSpeed);

                // Offsets skip gaps in the block: bytes 4 to 7, 12 to 19, 24 to 43, 48 to 71 and
                // 76 to 99 are read but not decoded.
                float beanTemperature = S7.GetFloatAt(buffer, 8);
                values.put("beanTemperature", (double) beanTemperature);

                float airflow = S7.GetFloatAt(buffer, 20);
                values.put("airflow", (double) airflow);

                float drumPressure = S7.GetFloatAt(buffer, 44);
                values.put("drumPressure", (double) drumPressure);

                float afterBurnerTemperature = S7.GetFloatAt(buffer, 72);
                values.put("afterburnerTemperature", (double) afterBurnerTemperature);

                float burnerTemperature = S7.GetFloatAt(buffer, 100);
                values.put("burnerTemperature", (double) burnerTemperature);

                return values;
            } catch (Exception ex) {
                _log.error("Error reading from PLC", ex);
            }
        }
        return Collections.emptyMap();
    }

    @Override
    public synchronized void close() throws IOException {
        // _client is only created in open, so open must have run first; listeners are told after
        // disconnecting.
        _client.Disconnect();
        fireStatusChanged();
    }
}
