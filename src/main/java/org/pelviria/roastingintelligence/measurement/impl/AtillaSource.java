/*
 * Reads five fixed measurements over Modbus TCP. Each getValues call runs one transaction that
 * reads ten registers from address zero and decodes them as five floats of two registers each.
 * Readiness is the connection's own state, channel configuration is ignored, and any read failure
 * closes the connection, notifies listeners and yields an empty map.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class AtillaSource extends AbstractMeasurementSource
{
    private static final int UNIT_ID = 1;

    private final Log _log = LogFactory.getLog(AtillaSource.class);

    private final TCPMasterConnection _connection;

    public AtillaSource(MeasurementSourceFactory factory, InetAddress ipAddress)
    {
        // Uses the library's default Modbus port.
        this(factory, ipAddress, Modbus.DEFAULT_PORT);
    }

    public AtillaSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port)
    {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        _connection.setTimeout(READ_TIMEOUT);
    }

    @Override
    public void open()
    {
        try {
            _connection.connect();
            // Listeners hear only of a successful connect; a failure is just logged and the source
            // stays not ready.
            fireStatusChanged();
        } catch (Exception ex) {
            _log.error("Error opening Modbus connection", ex);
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
    }

    @Override
    public Double getValue(String channelName)
    {
        // Runs a full register read to get one name; names other than the five fixed keys give
        // null.
        return getValues().get(channelName);
    }

    // Combines two consecutive 16-bit registers (low word first) into a float value
    private double getDoubleWord(ReadMultipleRegistersResponse response, int i)
    {
        int lower = response.getRegisterValue(i);
        int higher = response.getRegisterValue(i + 1);
        // The high word is shifted up and combined with the low word to form IEEE 754
        // single-precision bits; for example, low 0x0000 and high 0x3F80 give 0x3F800000, which is
        // 1.0.
        return Float.intBitsToFloat(higher << 16 | lower);
    }

    @Override
    public Map<String, Double> getValues()
    {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        try {
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            // Ten registers cover the five two-register values decoded below at offsets 0, 2, 4, 6
            // and 8.
            ModbusRequest request = new ReadMultipleRegistersRequest(0, 10);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
            Map<String, Double> values = new LinkedHashMap<>();
            values.put("beanTemperature", getDoubleWord(response, 0));
            values.put("exhaustTemperature", getDoubleWord(response, 2));
            values.put("gas", getDoubleWord(response, 4));
            values.put("drumSpeed", getDoubleWord(response, 6));
            values.put("airflow", getDoubleWord(response, 8));
            return values;
        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);
            // closeQuietly swallows close errors, and notifying afterwards lets listeners see that
            // the connection is no longer ready.
            IOUtils.closeQuietly(this);
            fireStatusChanged();
        }
        return Collections.emptyMap();
    }

    @Override
    public void close() throws IOException
    {
        // Does not notify listeners itself; getValues notifies after it closes on error.
        _connection.close();
    }
}
