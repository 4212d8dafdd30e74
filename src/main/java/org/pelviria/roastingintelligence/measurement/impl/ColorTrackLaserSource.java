/*
 * Reads roast-colour readings from a laser meter over a serial port and exposes them as one
 * "roastColor" channel. open sets the port to 9600 baud, 8 data bits, one stop bit and no parity,
 * then registers this object as its data listener. The serial library then calls serialEvent,
 * which adds each decimal line to a running total. getValue and getValues turn that total into an
 * average. isReady closes the port once no event has arrived for a second, and after close no
 * values are reported until open is called again.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.NanoTime;

public class ColorTrackLaserSource extends AbstractMeasurementSource implements SerialPortDataListener {

    private static final Log _log = LogFactory.getLog(ColorTrackLaserSource.class);

    private static final int BAUD_RATE = 9600;

    private final String _serialPortName;
    private volatile SerialPort _serialPort;
    private volatile BufferedReader _reader;
    /**
     * Milliseconds of the last serial event. It is refreshed on open and on every callback, and
     * close sets it to -1.
     */
    private volatile long _lastEvent;
    private volatile Double _value;
    /**
     * Running sum and count of the readings received since the last calcValue.
     */
    private volatile double _valueTotal;
    private volatile double _valueCount;

    public ColorTrackLaserSource(MeasurementSourceFactory measurementSourceFactory, String serialPortName) {
        super(measurementSourceFactory);
        _serialPortName = serialPortName;
    }

    @Override
    public synchronized void open() {

        try {
            // Stamping the time before the port opens gives the device one second to send data
            // before isReady closes it again.
            _lastEvent = NanoTime.currentTimeMillis();

            _serialPort = SerialPort.getCommPort(_serialPortName);
            _serialPort.setComPortParameters(BAUD_RATE,
                    8,
                    SerialPort.ONE_STOP_BIT,
                    SerialPort.NO_PARITY);
            _serialPort.openPort();

            _reader = new BufferedReader(new InputStreamReader(_serialPort.getInputStream()));

            _serialPort.addDataListener(this);

        } catch (Exception ex) {
            _log.error("Error opening serial port", ex);
            IOUtils.closeQuietly(this);
        }
    }

    @Override
    public synchronized boolean isReady() {
        // Example: with the last event at 10,000 ms, the source is still ready at 10,999 ms. At
        // 11,000 ms the check 10,000 <= 10,000 holds, so the port is closed and false is returned.
        if (_serialPort == null || _lastEvent <= NanoTime.currentTimeMillis() - 1000l) {
            try {
                close();
            } catch (IOException ex) {
                _log.warn("Error closing serial port", ex);
            }
            return false;
        }

        return true;
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
    }

    /**
     * Replaces _value with the mean of the readings since the previous call and resets the
     * accumulators, so readings 52.0 and 54.0 give 53.0. With no new readings it returns early and
     * the last average is kept.
     */
    private synchronized void calcValue() {
        if (_valueCount == 0) {
            return;
        }
        _value = _valueTotal / _valueCount;
        _valueCount = 0;
        _valueTotal = 0;
    }

    @Override
    public Double getValue(String channelName) {
        // Any channel name other than "roastColor", or a source that is not ready, gives null.
        if (isReady() && "roastColor".equals(channelName)) {
            calcValue();
            return _value;
        }
        return null;
    }

    @Override
    public Map<String, Double> getValues() {

        if (isReady()) {
            calcValue();
            Map<String, Double> values = new HashMap<>(1);
            values.put("roastColor", _value);
            return values;
        }
        return Collections.emptyMap();
    }

    @Override
    public synchronized void close() throws IOException {
        if (_serialPort != null) {
            _lastEvent = -1;
            _value = null;
            _reader.close();
            _serialPort.closePort();
            _serialPort = null;
        }
    }

    @Override
    public int getListeningEvents() {
        return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
    }

    @Override
    public void serialEvent(SerialPortEvent event) {

        _lastEvent = NanoTime.currentTimeMillis();

        int eventType = event.getEventType();
        if (eventType == SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {

            try {

                String line = _reader.readLine();

                if (line != null) {
                    // Only unsigned values with digits on both sides of a point, such as "48.7",
                    // count as readings. "48" or "-1.5" go to the log instead.
                    if (line.matches("\\d+\\.\\d+")) {
                        double value = Double.parseDouble(line);
                        _valueTotal += value;
                        _valueCount++;

                    } else {
                        // Lines that are not decimal values are logged as debug messages
                        _log.info("Serial port debug message: " + line);
                    }
                } else {
                    // A null line means the stream has ended, so the source closes itself and
                    // isReady reports false from then on.
                    _log.warn("Serial port EOF");
                    IOUtils.closeQuietly(this);
                }
            } catch (IOException ex) {
                _log.error("Error reading from serial port", ex);
                IOUtils.closeQuietly(this);
            }
        }
    }

}
