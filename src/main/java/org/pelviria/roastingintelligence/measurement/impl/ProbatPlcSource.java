/*
 * Reads roaster measurements from a PLC and writes control set points to it over Modbus UDP using
 * j2mod. open connects, reads a version register that decides how many registers getValues
 * fetches, and changes the low bits of register 12288; close sets both bits before disconnecting.
 * Each getValues call first echoes a watchdog register and then decodes fixed-point registers into
 * a name-keyed map. setValue scales a percentage into a single register write. Every Modbus
 * exchange uses the one shared connection, and a failed read closes it until open succeeds again.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusUDPTransaction;
import com.ghgande.j2mod.modbus.msg.MaskWriteRegisterRequest;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.net.UDPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.MathUtil;

/**
 * A measurement source for the Probat Probatone roasters with a Beckhoff SPS over the Modbus UDP protocol.
 */
public class ProbatPlcSource extends AbstractMeasurementSource implements MeasurementReaderWriter
{
    private static final Log _log = LogFactory.getLog(ProbatPlcSource.class);
    /**
     * Empty until configure runs, which replaces it with an insertion-ordered set of the channel
     * names.
     */
    private Set<String> _channelNames = Collections.emptySet();
    private final UDPMasterConnection _connection;
    /**
     * Set only by determineVersion when the PLC reports version 11 or higher, and never cleared
     * afterwards. It decides whether getValues reads 75 registers with the extended fields or only
     * 2.
     */
    private boolean _beckhoffV41;

    public ProbatPlcSource(MeasurementSourceFactory parentFactory, InetAddress ipAddress) throws UnknownHostException
    {
        super(parentFactory);

        _connection = new UDPMasterConnection(ipAddress);
        // j2mod timeouts are in milliseconds, so each transaction waits at most 300 ms for a
        // reply.
        _connection.setTimeout(300);
    }

    @Override
    public synchronized void open()
    {
        try
        {
            _connection.connect();
            // Listeners are notified right after connecting. A later failure in this method leaves
            // the connection open and isReady true.
            fireStatusChanged();

            final ModbusUDPTransaction transaction = new ModbusUDPTransaction(_connection);
            ModbusRequest request = new ReadMultipleRegistersRequest(12442, 1);
            transaction.setRequest(request);

            transaction.execute();
            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
            // determineVersion sets _beckhoffV41 as a side effect. If this read fails, the flag
            // keeps its previous value and getValues reads the short block.
            _log.info("Using Probat PLC version " + determineVersion(response.getRegisterValue(0)));

            // clear the two lowest bits and set bit 1
            transaction.setRequest(new MaskWriteRegisterRequest(12288, 65532, 2));
            // A Modbus mask write stores (current AND 65532) OR (2 AND NOT 65532), so every bit
            // above the lowest two is kept. close uses the same mask with 3.
            transaction.execute();
        }
        catch (Exception ex)
        {
            _log.error("Error opening Modbus connection to Probat PLC", ex);
        }
    }

    private String determineVersion(int version)
    {
        // Versions 11 and up count as v4.1. Anything lower, including 0, is treated as v4.0 and
        // leaves the flag as it was.
        if (version >= 11)
        {
            _beckhoffV41 = true;
            return version + " (Beckhoff v4.1 - compatible with Probatone 5, 12, 25 series with Beckhoff SPS)";
        }
        else
        {
            return version + " (Beckhoff v4.0 - compatible with Probatone 5, 12, 25 series with Beckhoff/Wago SPS)";
        }
    }

    @Override
    public boolean isReady()
    {
        return _connection.isConnected();
    }

    @Override
    public void configure(Collection<Channel> channels)
    {
        _channelNames = new LinkedHashSet<>();
        for (Channel channel : channels)
        {
            _channelNames.add(channel.getName());
        }
    }

    @Override
    public Set<String> getConfiguredChannels()
    {
        return _channelNames;
    }

    @Override
    public Double getValue(String channelName)
    {
        return getValues().get(channelName);
    }

    /**
     * Treats the register as a fixed-point number with precision decimal places. A raw 18534 at
     * precision 2 becomes 185.34, and a raw 455 at precision 1 becomes 45.5. Rounding strips the
     * binary error left by the division.
     */
    private double getWord(ReadMultipleRegistersResponse response, int register, int precision)
    {
        double value = response.getRegisterValue(register);
        value /= Math.pow(10, precision);
        return MathUtil.roundHalfToEven(value, precision);
    }

    @Override
    public synchronized Map<String, Double> getValues()
    {
        // Without a connection no request is sent, and callers get an empty map rather than stale
        // values.
        if (!isReady())
        {
            return Collections.emptyMap();
        }

        try
        {
            final ModbusUDPTransaction transaction = new ModbusUDPTransaction(_connection);
            transaction.setRequest(new ReadMultipleRegistersRequest(12390, 1));
            transaction.execute();

            // echo the watchdog value back to the PLC
            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
            // The echo happens on every poll, before the measurement read, so the polling rate
            // sets how often the PLC receives it.
            int watchdogValue = response.getRegisterValue(0);

            transaction.setRequest(new WriteSingleRegisterRequest(12289, new SimpleRegister(watchdogValue)));
            transaction.execute();

            // Response indices count from register 12391. The short block covers indices 0 and 1;
            // the long one covers 0 to 74, which includes indices 71, 72 and 74 read below.
            ModbusRequest request = new ReadMultipleRegistersRequest(12391, _beckhoffV41 ? 75 : 2);
            transaction.setRequest(request);

            transaction.execute();

            response = (ReadMultipleRegistersResponse) transaction.getResponse();

            final Map<String, Double> values = new LinkedHashMap<>();
            values.put("beanTemperature", getWord(response, 1, 2));
            // Each control field reads the same register as its measured twin, so gasControl,
            // drumSpeedControl and airflowControl report the current values.
            values.put("gas", getWord(response, 0, 1));
            values.put("gasControl", getWord(response, 0, 1));
            if (_beckhoffV41)
            {
                values.put("exhaustTemperature", getWord(response, 2, 2));
                values.put("drumSpeed", getWord(response, 71, 0));
                values.put("drumSpeedControl", getWord(response, 71, 0));
                values.put("airflow", getWord(response, 72, 0));
                values.put("airflowControl", getWord(response, 72, 0));
                values.put("drumPressure", getWord(response, 74, 1));
            }

            return values;
        }
        catch (Exception ex)
        {
            _log.error("Error processing Modbus request to Probat PLC", ex);
            // After any failure isReady returns false, so later polls return an empty map until
            // open runs again; setValue calls open on its own.
            _connection.close();
            fireStatusChanged();
        }
        return Collections.emptyMap();
    }

    @Override
    public Double getMinValue(String field)
    {
        // Lower bounds exist only for the three writable fields: 0 for gas, 50 for airflow and
        // drum speed. Other names get null.
        switch (field)
        {
        case "gasControl":
            return 0.;
        case "airflowControl":
        case "drumSpeedControl":
            return 50.;
        default:
            return null;
        }
    }

    @Override
    public Double getMaxValue(String field)
    {
        // All three writable fields share an upper bound of 100; other names get null.
        switch (field)
        {
        case "gasControl":
        case "airflowControl":
        case "drumSpeedControl":
            return 100.;
        default:
            return null;
        }
    }

    @Override
    public synchronized void setValue(String field, Double value)
    {
        if ("gasControl".equals(field) || "airflowControl".equals(field) || "drumSpeedControl".equals(field))
        {
            // A dropped connection is reopened once before writing. If that fails, the value is
            // discarded with an error log instead of an exception.
            if (!isReady())
            {
                open();
                if (!isReady())
                {
                    _log.error("Failed to write " + field + " because connecting failed");
                    return;
                }
            }
            try
            {
                if (_log.isInfoEnabled())
                {
                    _log.info("Writing " + field + " value: " + value);
                }
                final ModbusUDPTransaction transaction = new ModbusUDPTransaction(_connection);
                //@formatter:off
                int register;
                // The value is truncated to an int before scaling: airflow 55.7 becomes 55 and is
                // written as 550, while gas 42 is written as 4200. A null value throws inside the
                // try and is only logged.
                int factor = 1;
                switch (field)
                {
                case "airflowControl":
                    register = 12363; // airflow control
                    factor = 10;
                    break;
                case "drumSpeedControl":
                    register = 12362; // drum speed control
                    factor = 10;
                    break;
                default:
                    register = 12290; // gas control
                    factor = 100;
                    break;
                }
                //@formatter:on
                transaction.setRequest(new WriteSingleRegisterRequest(register, new SimpleRegister(value.intValue()
                        * factor)));
                transaction.execute();

                if ("gasControl".equals(field))
                {
                    // set bit 2
                    transaction.setRequest(new MaskWriteRegisterRequest(12318, 65531, 4));
                    // Mask 65531 keeps every bit except bit 2, and the OR value 4 sets it. Only
                    // gas writes send this second request.
                    transaction.execute();
                }
            }
            catch (Exception ex)
            {
                _log.error("Error writing to PLC", ex);
            }
        }
        else
        {
            // Unsupported names throw, whereas Modbus errors are only logged.
            throw new IllegalArgumentException("Field not supported: " + field);
        }
    }

    @Override
    public synchronized void close() throws IOException
    {
        try
        {
            final ModbusUDPTransaction transaction = new ModbusUDPTransaction(_connection);
            // set the two lowest bits
            transaction.setRequest(new MaskWriteRegisterRequest(12288, 65532, 3));
            // This also runs when the connection is already down. The resulting exception is
            // logged, and closing continues.
            transaction.execute();
        }
        catch (Exception ex)
        {
            _log.error("Error writing to PLC", ex);
        }

        _connection.close();
        fireStatusChanged();
    }
}
