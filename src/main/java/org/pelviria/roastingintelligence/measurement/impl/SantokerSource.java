/*
 * Polls a roaster controller over a serial line and turns each fixed 8-byte reply into two
 * temperatures. open sets up the port and wraps its streams. getValues, which getValue also goes
 * through, sends one request byte, checks the frame and decodes two BCD fields with decodeBcd and
 * getTemperature. The volatile _ready flag gates reads, and each overriding method is
 * synchronized, so one request/response exchange finishes before another starts.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortTimeoutException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.MathUtil;

public class SantokerSource extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(SantokerSource.class);

    private static final int BAUD_RATE = 9600;

    private static final int DATA_BITS = 8;

    private static final int STOP_BITS = SerialPort.ONE_STOP_BIT;

    private static final int PARITY = SerialPort.NO_PARITY;

    private final String _serialPortName;

    private volatile SerialPort _serialPort;

    private volatile DataInputStream _inStream;

    private volatile OutputStream _outStream;

    /**
     * True only after open has created both streams; close clears it, and getValues returns an
     * empty map while it is false.
     */
    private volatile boolean _ready = false;

    public SantokerSource(MeasurementSourceFactory factory, String serialPortName) {
        super(factory);
        _serialPortName = serialPortName;
    }

    @Override
    public synchronized void open() {
        try {
            _serialPort = SerialPort.getCommPort(_serialPortName);
            _log.info("Open port: " + _serialPortName);
            _serialPort.openPort();
            _serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 300, 0);
            _serialPort.setComPortParameters(BAUD_RATE, DATA_BITS, STOP_BITS, PARITY);
            // Success is judged by isOpen, so a port that stays closed without throwing leaves
            // _ready false and fires no status event.
            if (_serialPort.isOpen()) {
                _log.info("Port opened: " + _serialPortName);

                // Streams
                _inStream = new DataInputStream(_serialPort.getInputStream());
                _outStream = _serialPort.getOutputStream();

                _ready = true;
                fireStatusChanged();
            }
        } catch (Exception e) {
            _log.error("Error opening serial port", e);
            // Any failure here runs close, which releases whatever part of the port was already
            // opened.
            IOUtils.closeQuietly(this);
        }
    }

    @Override
    public synchronized boolean isReady() {
        return _ready;
    }

    /**
     * The reply layout fixes the channels, so the argument is ignored.
     */
    @Override
    public synchronized void configure(Collection<Channel> channels) {
        // not implemented
    }

    /**
     * Reads packed BCD least significant digit first: bytes from last to first, low nibble before
     * high. Each digit 0-9 adds digit*factor and multiplies factor by 10; a nibble above 9 is
     * logged and skipped without advancing factor. Example {0x01, 0x23}: 3 + 20 + 100 + 0 = 123.
     * An empty array gives 0.
     */
    private int decodeBcd(byte[] bcdBytes) {
        int factor = 1;
        int decimal = 0;

        for (int i = bcdBytes.length - 1; i >= 0; i--) {
            for (int shift = 0; shift <= 4; shift += 4) {
                int bcdDigit = (bcdBytes[i] >>> shift) & 0xf;
                if (bcdDigit > 9) {
                    _log.debug(String.format("Invalid BCD digit %d: 0x%s", (i * 2 + shift % 4), Integer.toHexString(bcdDigit)));
                } else {
                    decimal += bcdDigit * factor;
                    factor *= 10;
                }
            }
        }
        return decimal;
    }

    /**
     * A clear dividerBit divides by 10, a set signBit negates, and a clear unitBit treats the
     * value as Fahrenheit for Unit.CELSIUS.from. Example: BCD 0x0123 with sign and divider bits
     * clear gives 12.3 before the conversion and the MathUtil.roundHalfToEven step at scale 1.
     */
    double getTemperature(byte[] bytes, boolean signBit, boolean dividerBit, boolean unitBit) {
        double sign = signBit ? -1 : 1;
        double divider = dividerBit ? 1 : 10;
        double temperatureValue = decodeBcd(bytes) / divider * sign;
        if (!unitBit) {
            temperatureValue = Unit.CELSIUS.from(BigDecimal.valueOf(temperatureValue), Unit.FAHRENHEIT).doubleValue();
        }
        return MathUtil.roundHalfToEven(temperatureValue, 1);
    }

    /**
     * Each lookup runs a full serial exchange and drops the other reading.
     */
    @Override
    public synchronized Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    @SuppressWarnings("serial")
    private final class InvalidResponseException extends Exception {
    }

    /**
     * Writes 0x41, then readFully blocks for exactly 8 bytes; the frame must start with 0x02 and
     * end with 0x03. Bit 7 of byte 1 is one unit flag for both readings. Byte 2 carries sign and
     * divider bits, 1/2 for the first reading and 4/5 for the second. Bytes 3-4 and 5-6 are the
     * BCD values. BitSet numbers bits from the least significant.
     */
    private double[] readCenter301() throws IOException, InvalidResponseException {
        final byte request = 0x41;
        _log.debug("Sending request: " + request);
        _outStream.write(request);
        _outStream.flush();

        final byte[] response = new byte[8];
        _log.debug("Read response");
        _inStream.readFully(response, 0, 8);
        _log.debug("Response read: 0x" + Hex.encodeHexString(response));
        if (response[0] != 0x02 || response[7] != 0x03) {
            throw new InvalidResponseException();
        }

        BitSet byte1bits = BitSet.valueOf(new byte[] {response[1]});
        _log.debug("Byte 1: " + byte1bits.toString());

        BitSet byte2bits = BitSet.valueOf(new byte[] {response[2]});
        _log.debug("Byte 2: " + byte2bits.toString());

        final byte[] temp1bytes = new byte[] {response[3], response[4]};
        final double tempValue1 = getTemperature(temp1bytes, byte2bits.get(1), byte2bits.get(2), byte1bits.get(7));
        _log.debug(String.format("Temp 1: Bcd: %s / °C: %3.1f", Hex.encodeHexString(temp1bytes), tempValue1));

        final byte[] temp2bytes = new byte[] {response[5], response[6]};
        final double tempValue2 = getTemperature(temp2bytes, byte2bits.get(4), byte2bits.get(5), byte1bits.get(7));
        _log.debug(String.format("Temp 2: Bcd: %s / °C: %3.1f", Hex.encodeHexString(temp2bytes), tempValue2));

        return new double[] {tempValue1, tempValue2};
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!_ready) {
            return Collections.emptyMap();
        }

        final Map<String, Double> values = new LinkedHashMap<>();
        try {
            final double[] temperatures = readCenter301();
            // The order of the reply decides the names: the first reading is exhaust, the second
            // is bean.
            values.put("exhaustTemperature", temperatures[0]);
            values.put("beanTemperature", temperatures[1]);
            return values;
        } catch (SerialPortTimeoutException e) {
            _log.error("Timeout reading values", e);
        } catch (InvalidResponseException e) {
            _log.error("Invalid response", e);
        } catch (Exception e) {
            _log.error("Error reading values", e);
            IOUtils.closeQuietly(this);
        }
        return Collections.emptyMap();
    }

    @Override
    public synchronized void close() throws IOException {
        _log.info("Close serial port: " + _serialPortName);
        // Cleared first, so the source reports not ready even if closing a stream throws.
        _ready = false;
        if (_serialPort != null) {
            if (_outStream != null) {
                _outStream.close();
            }
            if (_inStream != null) {
                _inStream.close();
            }
            _serialPort.closePort();
            fireStatusChanged();
        }
    }
}
