/*
 * Polls a roaster PLC over Modbus TCP for four temperatures and a gas reading, and can also drive
 * automatic roast start and stop from one discrete input. open connects and notifies status
 * listeners, and callers then poll getValues. Each poll uses one transaction for its requests. It
 * first reads the roasting bit, but only when settingsChanged has enabled machine-event auto
 * start, and then reads one block of packed BCD registers. A failed poll closes the connection and
 * forgets the roasting state, so isReady turns false until open connects again.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.AutoStartSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;

public class LoringPlcSource extends AbstractMeasurementSource implements AutoStartSource, SettingsListener {
    private static final Log _log = LogFactory.getLog(LoringPlcSource.class);

    /**
     * Passed to setRetries on each new transaction.
     */
    private static final int MODBUS_TCP_RETRIES = 1;
    private static final int ROASTING_BIT_V2 = 0x11c;

    private final TCPMasterConnection _connection;
    private AutoStartListener _roastingStartListener;
    /**
     * Last roasting bit seen. Null means no reading since construction or since the last failed
     * poll, and in that case the next reading is only recorded and fires no event.
     */
    private Boolean _roastingMode = null;
    /**
     * Changed only by settingsChanged. While false, getValues never reads the roasting bit.
     */
    private boolean _autoStartEnabled = false;

    public LoringPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        // 502 is the registered Modbus TCP port.
        this(factory, ipAddress, 502);
    }

    public LoringPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        try {
            _connection.connect();
            // Reached only when connect returns normally. A failure is logged, isReady stays
            // false, and the caller must call open again.
            fireStatusChanged();
        } catch (Exception ex) {
            _log.error("Error opening Modbus connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isConnected();
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // no-op
    }

    @Override
    public Double getValue(String channelName) {
        // Runs a full poll for a single name. A name the poll does not produce, or an empty map
        // from a failed or closed connection, gives null.
        return getValues().get(channelName);
    }

    /**
     * Takes eight four-bit digits, least significant first, each weighted by the next power of
     * ten. For example, 0x00001234 gives 4 + 30 + 200 + 1000 = 1234. A nibble above 9 throws, and
     * the message names the digit position i.
     */
    private int decodeBcd(int bcd) {
        int shift = 0;
        int factor = 1;
        int decimal = 0;
        for (int i = 0; i < 8; i++) {
            int bcdDigit = (bcd >>> shift) & 0xf;
            if (bcdDigit > 9) {
                throw new IllegalArgumentException(String.format("Invalid BCD digit %d: 0x%s", i, StringUtils.leftPad(Integer.toHexString(bcd), 8, "0")));
            }
            decimal += bcdDigit * factor;
            shift += 4;
            factor *= 10;
        }
        return decimal;
    }

    private int getWord(ReadMultipleRegistersResponse response, int i) {
        return decodeBcd(response.getRegisterValue(i));
    }

    /**
     * Register i holds the low four digits and register i+1 the high four. For example, lower
     * 0x5678 and higher 0x0001 combine to 0x00015678, which decodes to 15678.
     */
    private int getDoubleWord(ReadMultipleRegistersResponse response, int i) {
        int lower = response.getRegisterValue(i);
        int higher = response.getRegisterValue(i + 1);
        return decodeBcd((higher << 16) | lower);
    }

    /**
     * Reads the single input at ROASTING_BIT_V2 on the caller's transaction and returns its first
     * status bit. A ModbusException goes back to getValues.
     */
    private boolean getRoastingModeV2(ModbusTCPTransaction transaction) throws ModbusException {
        ReadInputDiscretesRequest request = new ReadInputDiscretesRequest(ROASTING_BIT_V2, 1);
        transaction.setRequest(request);
        transaction.execute();

        ReadInputDiscretesResponse response = (ReadInputDiscretesResponse)transaction.getResponse();
        if (_log.isDebugEnabled()) {
            _log.debug("Roasting Bit V2: " + response.getDiscretes().toString());
        }
        return response.getDiscreteStatus(0);
    }

    /**
     * Synchronized so that this poll and getValue never run transactions on the shared connection
     * at the same time.
     */
    @Override
    public synchronized Map<String, Double> getValues() {
        // Avoids running a transaction on a closed connection. Reopening is left to the caller.
        if (!isReady()) {
            return Collections.emptyMap();
        }

        try {
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(MODBUS_TCP_RETRIES);

            if (_autoStartEnabled) {
                Boolean roastingBit = _roastingMode;
                try {
                    roastingBit = getRoastingModeV2(transaction);
                    // Only edges fire. false to true calls autoStart, true to false calls
                    // autoStop, and an unchanged bit or the first reading after null fires
                    // nothing. The listener is used without a check, so addRoastingStartListener
                    // must come before auto start is enabled.
                    if (_roastingMode != null && roastingBit && !_roastingMode) {
                        _roastingStartListener.autoStart();
                    } else if (_roastingMode != null && !roastingBit && _roastingMode) {
                        _roastingStartListener.autoStop();
                    }
                    _roastingMode = roastingBit;
                } catch (ModbusException e) {
                    _log.error("Error reading roasting bit", e);
                }
            }

            // The same transaction is reused. Double words start at offsets 0, 2, 4 and 6, and the
            // gas word is at offset 10.
            ModbusRequest request = new ReadMultipleRegistersRequest(0x300, 13);
            transaction.setRequest(request);
            transaction.execute();

            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse)transaction.getResponse();
            Map<String, Double> temperatureValues = new LinkedHashMap<>();

            // Temperatures are in tenths: BCD 0x2054 decodes to 2054 and becomes 205.4. The
            // factory reports these channels in Fahrenheit.
            temperatureValues.put("beanTemperature", getDoubleWord(response, 0) / 10d);
            temperatureValues.put("inletTemperature", getDoubleWord(response, 2) / 10d);
            temperatureValues.put("stackTemperature", getDoubleWord(response, 4) / 10d);
            temperatureValues.put("returnTemperature", getDoubleWord(response, 6) / 10d);
            // Gas is one register taken as a whole number with no scaling, so BCD 0x0075 becomes
            // 75.0.
            temperatureValues.put("gas", (double) getWord(response, 10));

            return temperatureValues;
        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);
            // Closing makes isReady false so the connection is opened again later. Clearing
            // _roastingMode stops a state read before the drop from firing autoStart or autoStop
            // after reconnecting.
            _connection.close();
            fireStatusChanged();
            _roastingMode = null;
            return Collections.emptyMap();
        }
    }

    @Override
    public void close() throws IOException {
        _connection.close();
    }

    @Override
    public void addRoastingStartListener(AutoStartListener listener) {
        // Keeps one listener only. A later call replaces the earlier one.
        _roastingStartListener = listener;
    }

    @Override
    public void settingsChanged(AppModel appModel) {
        // Any mode other than MACHINE_EVENT turns the roasting bit read off from the next poll
        // onward.
        _autoStartEnabled = AppModel.AutoStartMode.MACHINE_EVENT.equals(appModel.getAutoStartMode());
    }
}
