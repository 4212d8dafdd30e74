/*
 * Talks to a Siemens S7 PLC through the inherited `_client`. It reads measurements from data block
 * 4 and control setpoints from data block 2, and writes setpoints back to data block 2, checking
 * each write by reading it back. Every client call runs inside `synchronized (this)`, so reads and
 * writes from different threads do not interleave on the shared client. The gas setpoint is stored
 * shifted by one: a raw 0 means auto mode. `getValues` therefore reports a raw 0 as -1, which
 * `valueIndicatesAutoMode` recognises, and `setValue` adds one before writing. `configure` keeps
 * only the names in `SUPPORTED_CHANNELS`, and `getConfiguredChannels` exposes that set.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sourceforge.snap7.moka7.S7;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.remote.Version;

/**
 * Reads the controller settings (DB2) and the measurements (DB4) from a Giesen PLC
 * and writes the control values back to the settings block.
 */
public class GiesenPlcSource extends AbstractSiemensS7Source implements MeasurementReaderWriter {

    private static final Log _log = LogFactory.getLog(GiesenPlcSource.class);

    public static final Version NON_LEGACY_VERSION = new Version("5.40");

    /**
     * Whitelist used by `configure`. `getValues` produces keys only from this list, and
     * `otherTemperature` appears only when its reading is non-zero.
     */
    public static final String[] SUPPORTED_CHANNELS = new String[]{
            "exhaustTemperatureControl", "gasControl", "drumPressureControl", "drumSpeedControl",
            "exhaustTemperature", "beanTemperature", "gas", "drumPressure", "drumSpeed", "otherTemperature"
    };
    public static final String BUZZER_REMOTE = "buzzer-remote";

    public static final Unit[] UNITS = new Unit[]{
            Unit.CELSIUS, Unit.PERCENT, Unit.PASCAL, Unit.HZ
    };

    private static final int DB2 = 2; // DB2, settings
    private static final int DB4 = 4; // DB4, measurements

    /**
     * Number of bytes read from data block 4 starting at byte 6, so bytes 6 to 43 are read. This
     * covers the last value used, a 4-byte float at buffer offset 30 (bytes 30 to 33).
     */
    private static final int LENGTH = 38;
    /**
     * The value `getValues` reports for `gasControl` when the PLC holds a raw 0.
     */
    private static final double AUTO_MODE_VALUE = -1.0D;

    /**
     * We keep a set of configured data.
     */
    private final HashSet<String> configuredValues = new HashSet<>();

    /**
     * Chooses which drum speed bounds `getMinValue` and `getMaxValue` report.
     */
    private final Unit _drumSpeedUnit;

    public GiesenPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, Unit drumSpeedUnit) {
        super(factory, ipAddress);
        _drumSpeedUnit = drumSpeedUnit;
    }

    /**
     * Reads the version number stored in DB4.
     *
     * @return The version number, or {@link Integer#MIN_VALUE} if it could not be read.
     * @throws IOException Will be thrown if we have a connection exception.
     */
    public int getVersion() throws IOException {
        // Two bytes at byte offset 2 of data block 4, decoded below as one 16-bit short.
        byte[] buffer = new byte[2];

        int errorCode;
        synchronized (this) {
            errorCode = _client.ReadArea(S7.S7AreaDB, DB4, 2, buffer.length, buffer);
        }
        handleError(errorCode, buffer);
        // Any non-zero error code yields `Integer.MIN_VALUE` rather than an exception, so callers
        // must test for that value.
        if (errorCode != 0) {
            return Integer.MIN_VALUE;
        }
        return S7.GetShortAt(buffer, 0);
    }

    @Override
    public Double getMinValue(String field) {
        // Lower bound for writable setpoints. Channels with no bound, including every measurement
        // channel, get null.
        switch (field) {
            case "gasControl":
                return 0D;
            case "drumPressureControl":
                return 80D;
            case "drumSpeedControl":
                // RPM gives a range of 50 to 87. Any other unit, Hz included, gives 35 to 60.
                return Unit.RPM.equals(_drumSpeedUnit) ? 50D : 35D;
            default:
                return null;
        }
    }

    @Override
    public Double getMaxValue(String field) {
        switch (field) {
            case "gasControl":
                return 100D;
            case "drumPressureControl":
                return 180D;
            case "drumSpeedControl":
                return Unit.RPM.equals(_drumSpeedUnit) ? 87D : 60D;
            default:
                return null;
        }
    }

    @Override
    public void setValue(String field, Double newValue) {
        // Opens the connection on demand. If it still is not ready, the method returns without
        // writing and without throwing.
        if (!isReady()) {
            open();
            if (!isReady()) {
                _log.error("Failed to write gas value because connecting failed");
                return;
            }
        }
        try {
            // Setpoints start at byte 10 of data block 2. The per-field offsets +0, +4, +6 and +8
            // match the buffer offsets `getValues` uses for that block. For example,
            // `drumPressureControl` is written to byte 16.
            int offset = 10;

            if ("exhaustTemperatureControl".equals(field)) {
                offset += 0;
            } else if ("gasControl".equals(field)) {
                _log.info("Will be writing gasControl value: " + newValue);
                offset += 4;
                // Setting gas to 30 writes raw 31. Passing -1 (auto mode) writes raw 0.
                newValue = newValue + 1; // the PLC reserves 0 for auto mode
            } else if ("drumPressureControl".equals(field)) {
                offset += 6;
            } else if ("drumSpeedControl".equals(field)) {
                offset += 8;
            } else {
                // Thrown inside the try, so the catch below logs it and the caller never sees it.
                throw new IllegalArgumentException("Field not supported!");
            }

            byte[] buffer = new byte[2];
            // `intValue` truncates toward zero, so 42.7 is written as 42.
            S7.SetShortAt(buffer, 0, newValue.intValue());

            boolean writeSuccessful = false;
            // Makes up to three write-then-read-back attempts, stopping as soon as the two bytes
            // read back equal the value written.
            for (int i = 0; writeSuccessful == false && i < 3; i++) {
                int errorCode;
                synchronized (this) {
                    errorCode = _client.WriteArea(S7.S7AreaDB, DB2, offset, buffer.length, buffer);
                }
                handleError(errorCode, buffer);

                byte[] readBuffer = new byte[2];
                synchronized (this) {
                    errorCode = _client.ReadArea(S7.S7AreaDB, DB2, offset, buffer.length, readBuffer);
                }
                handleError(errorCode, buffer);

                double readValue = S7.GetShortAt(readBuffer, 0);
                writeSuccessful = (newValue.doubleValue() == readValue);

                if (writeSuccessful == false) {
                    _log.warn("Failed attempts to write gas control value: " + (i + 1));
                    // After the third failed attempt the method gives up with only a log entry.
                    // Nothing is thrown.
                    if (i == 2) {
                        _log.error("Could not write gas control value: " + (newValue.doubleValue() - 1));
                    }
                }
            }
        } catch (Exception ex) {
            _log.error("Error writing to PLC", ex);
        }
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // Clearing first makes each call replace the previous configuration instead of adding to
        // it.
        configuredValues.clear();

        for (Channel channel : channels) {
            if (ArrayUtils.contains(SUPPORTED_CHANNELS, channel.getName())) {
                configuredValues.add(channel.getName());
            } else {
                // Unsupported names are logged and dropped. They do not fail the call.
                _log.warn("Measure not supported by Giesen source: " + channel.getName());
            }
        }
    }

    @Override
    public Set<String> getConfiguredChannels() {
        return configuredValues;
    }

    @Override
    public boolean valueIndicatesAutoMode(String channelName, double value) {
        // Only the gas setpoint has an auto mode, and only an exact -1 signals it.
        return (value == AUTO_MODE_VALUE) && "gasControl".equals(channelName);
    }

    @Override
    public boolean supportsAutoMode(String channelName) {
        return "gasControl".equals(channelName);
    }

    /**
     * Reads the measurements from DB4 and the control settings from DB2.
     */
    @Override
    public Map<String, Double> getValues() {
        // If the connection could not be established, we return no values.
        if (isReady() == false) {
            // Unlike `setValue`, this method does not try to reconnect.
            return Collections.emptyMap();
        }

        Map<String, Double> values = new HashMap<String, Double>();

        try {
            // Buffer offsets are relative to byte 6 of data block 4. For example, the bean
            // temperature float at offset 4 is byte 10 of the block.
            byte[] buffer = new byte[LENGTH];

            int errorCode;
            synchronized (this) {
                errorCode = _client.ReadArea(S7.S7AreaDB, DB4, 6, LENGTH, buffer);
            }
            handleError(errorCode, buffer);
            // Nothing has been added yet at this point, so a failed read of data block 4 returns
            // an empty map and data block 2 is never read.
            if (errorCode != 0) {
                // The PLC did not answer properly; return what we have so far.
                return values;
            }

            float airTemperature = S7.GetFloatAt(buffer, 0);
            values.put("exhaustTemperature", (double) airTemperature);

            float beanTemperature = S7.GetFloatAt(buffer, 4);
            values.put("beanTemperature", (double) beanTemperature);

            int gas = S7.GetShortAt(buffer, 12);
            values.put("gas", (double) gas);

            double drumPressure = S7.GetShortAt(buffer, 14);
            values.put("drumPressure", drumPressure);

            int drumSpeed = S7.GetShortAt(buffer, 16);
            values.put("drumSpeed", (double) drumSpeed);

            float beanIrTemperature = S7.GetFloatAt(buffer, 30);
            // A zero reading is treated as no reading, and the key is omitted.
            if (beanIrTemperature != 0.0F) {
                values.put("otherTemperature", (double) beanIrTemperature);
            }
        } catch (Exception ex) {
            // An exception here is only logged, and the setpoint block below is still read.
            _log.error("Error reading from PLC DB 4", ex);
        }

        try {
            // Ten bytes from byte 10 of data block 2 cover the shorts at offsets 0, 4, 6 and 8.
            // Bytes 2 and 3 are not reported.
            byte[] buffer = new byte[10];

            int errorCode;
            synchronized (this) {
                errorCode = _client.ReadArea(S7.S7AreaDB, DB2, 10, buffer.length, buffer);
            }
            handleError(errorCode, buffer);
            // The measurements already collected from data block 4 are returned without setpoints.
            if (errorCode != 0) {
                // The PLC did not answer properly; return what we have so far.
                return values;
            }

            double exhaustTemperatureControl = S7.GetShortAt(buffer, 0);
            values.put("exhaustTemperatureControl", exhaustTemperatureControl);

            // A raw 31 becomes 30. A raw 0 becomes -1, which is `AUTO_MODE_VALUE`.
            double gasControl = S7.GetShortAt(buffer, 4) - 1; // raw 0 (auto mode) becomes -1
            values.put("gasControl", gasControl);

            double drumPressureControl = S7.GetShortAt(buffer, 6);
            values.put("drumPressureControl", drumPressureControl);

            double drumSpeedControl = S7.GetShortAt(buffer, 8);
            values.put("drumSpeedControl", drumSpeedControl);
        } catch (Exception ex) {
            _log.error("Error reading from PLC DB 2", ex);
        }

        return values;
    }
}
