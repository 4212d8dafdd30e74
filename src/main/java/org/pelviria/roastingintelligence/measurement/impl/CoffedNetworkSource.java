/*
 * Connects to a roaster controller over Modbus TCP. It reads bean and exhaust temperature,
 * airflow, drum speed and gas from one block of holding registers, and writes the three control
 * levels back one register at a time. open must connect before getValues returns anything, while
 * setValue connects on demand. getValues and setValue are synchronized, so a read and a write on
 * the same instance never interleave on the connection. Limits carries the bounds that getMinValue
 * and getMaxValue report for the control fields.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.io.IOException;
import java.net.InetAddress;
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

/**
 * Facade for COFFED Coffee Roaster to read sensors & write gas, airflow and drum speed levels.
 */
public class CoffedNetworkSource extends AbstractMeasurementSource implements MeasurementReaderWriter {
  private static final Log _log = LogFactory.getLog(CoffedNetworkSource.class);
  
  /**
   * Modbus unit ID set on both the read request and the write requests.
   */
  private static final int UNIT_ID = 1;

  /**
   * Register offsets. getValues reads registers 0 through 40 in one request, so any offset above
   * 40 would fall outside the response.
   */
  private static final int BEAN_TEMPERATURE_REGISTER = 0;
  private static final int EXHAUST_TEMPERATURE_REGISTER = 10;
  private static final int AIRFLOW_REGISTER = 20;
  private static final int DRUM_SPEED_REGISTER = 30;
  private static final int GAS_REGISTER = 40;
  
  /**
   * Socket timeout handed to the j2mod connection, in milliseconds.
   */
  private static final int READ_TIMEOUT = 500;
  
  private final TCPMasterConnection _connection;

  /**
   * Starts empty so getConfiguredChannels is non-null before configure runs. configure replaces it
   * with an insertion-ordered set.
   */
  private Set<String> _channelNames = Collections.emptySet();
  private final Limits _limits;

  /**
   * Uses port 502, the standard Modbus TCP port.
   */
  public CoffedNetworkSource(MeasurementSourceFactory factory, InetAddress ipAddress, Limits limits) {
    this(factory, ipAddress, 502, limits);
  }

  /**
   * Only prepares the connection. Nothing is contacted until open is called.
   */
  public CoffedNetworkSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port, Limits limits) {
    super(factory);
    _connection = new TCPMasterConnection(ipAddress);
    _connection.setPort(port);
    _connection.setTimeout(READ_TIMEOUT);
    _limits = limits;
  }

  /**
   * Connection failures are logged and swallowed, so callers must check isReady afterwards. Status
   * listeners are notified only when connect succeeds.
   */
  @Override
  public void open() {
    try {
      _connection.connect();

      fireStatusChanged();
    } catch (Exception ex) {
      _log.error("Error opening Modbus connection", ex);
    }
  }

  @Override
  public boolean isReady() {
    return _connection.isConnected();
  }

  /**
   * Duplicate channel names collapse into one entry, and the order of first appearance is kept.
   */
  @Override
  public void configure(Collection<Channel> channels) {
    _channelNames = new LinkedHashSet<String>();
    for (Channel channel : channels) {
      _channelNames.add(channel.getName());
    }
  }

  /**
   * Performs a full register read on every call. Returns null when the channel is unknown or the
   * read failed.
   */
  @Override
  public Double getValue(String channelName) {
    return getValues().get(channelName);
  }

  /**
   * Registers hold hundredths of a degree, so 2150 becomes 21.5.
   */
  Double getTemperature(int value) {
    return value / 100.0;
  }

  /**
   * Returns an empty map when not connected or when the request fails. Each control field mirrors
   * its measured field because one register serves both.
   */
  @Override
  public synchronized Map<String, Double> getValues() {
    if (!isReady()) {
      return Collections.emptyMap();
    }
    try {
      ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
      transaction.setRetries(2);
      // Reads 41 registers starting at 0, so the highest offset, GAS_REGISTER at 40, is included.
      ModbusRequest request = new ReadMultipleRegistersRequest(0, 41);
      request.setUnitID(UNIT_ID);

      transaction.setRequest(request);
      transaction.execute();
      
      ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
      Map<String, Double> values = new LinkedHashMap<String, Double>();

      values.put("beanTemperature", getTemperature(response.getRegisterValue(BEAN_TEMPERATURE_REGISTER)));
      values.put("exhaustTemperature", getTemperature(response.getRegisterValue(EXHAUST_TEMPERATURE_REGISTER)));
      
      Double airflow = Double.valueOf(response.getRegisterValue(AIRFLOW_REGISTER));
      values.put("airflow", airflow);
      values.put("airflowControl", airflow);
      
      Double drumSpeed = Double.valueOf(response.getRegisterValue(DRUM_SPEED_REGISTER));
      values.put("drumSpeed", drumSpeed);
      values.put("drumSpeedControl", drumSpeed);
      
      Double gas = Double.valueOf(response.getRegisterValue(GAS_REGISTER));
      values.put("gas", gas);
      values.put("gasControl", gas);
      
      return values;
    } catch (Exception ex) {
      _log.error("Error processing Modbus request", ex);
      // The connection is closed and listeners are told only when the failure left it
      // disconnected. A transient error keeps the connection for the next poll.
      if (!isReady()) {
        _connection.close();
        fireStatusChanged();
      }
    }
    return Collections.emptyMap();
  }

  /**
   * Only the three control fields are accepted; any other name throws. Every other failure,
   * including a failed reconnect or a mismatched echo, is only logged, so the caller is not told
   * the write failed.
   */
  @Override
  public synchronized void setValue(String field, Double value) {
    if (!"gasControl".equals(field) && !"airflowControl".equals(field) && !"drumSpeedControl".equals(field)) {
      throw new IllegalArgumentException("Field not supported: " + field);
    }
    if (!isReady()) {
      open();
      if (!isReady()) {
        _log.error(String.format("Failed to write %s value because connecting failed", field));
        return;
      }
    }
    try {
      _log.debug(String.format("Write %s value: %f", field, value));
      ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
      transaction.setRetries(1);
      
      // Truncates toward zero, so 42.7 is written as 42.
      int newValue = value.intValue();
      int writeRegister;
      switch (field) {
        case "airflowControl":
          writeRegister = AIRFLOW_REGISTER;
          break;
        case "drumSpeedControl":
          writeRegister = DRUM_SPEED_REGISTER;
          break;
        // Only gasControl can reach this branch, given the field check at the top.
        default:
          writeRegister = GAS_REGISTER;
      }
      
      WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(writeRegister, new SimpleRegister(newValue));
      request.setUnitID(UNIT_ID);
      
      transaction.setRequest(request);
      transaction.execute();

      WriteSingleRegisterResponse response = (WriteSingleRegisterResponse)transaction.getResponse();
      // The device echoes the written value, and a different echo is treated as a failed write.
      if (response.getRegisterValue() != newValue) {
        throw new IOException(String.format("Error writing %s value", field));
      }
    } catch (Exception ex) {
      _log.error("Error writing to PLC", ex);
    }
  }

  @Override
  public void close() throws IOException {
    _log.info("Close connection");
    _connection.close();
  }

  /**
   * Returns the configured lower bound for a control field, or null for any other field.
   */
  @Override
  public Double getMinValue(String field) {
    if ("gasControl".equals(field)) return Double.valueOf(_limits.getMinGas());
    if ("airflowControl".equals(field)) return Double.valueOf(_limits.getMinAirflow());
    if ("drumSpeedControl".equals(field)) return Double.valueOf(_limits.getMinDrumSpeed());
    return null;
  }

  @Override
  public Double getMaxValue(String field) {
    if ("gasControl".equals(field)) return Double.valueOf(_limits.getMaxGas());
    if ("airflowControl".equals(field)) return Double.valueOf(_limits.getMaxAirflow());
    if ("drumSpeedControl".equals(field)) return Double.valueOf(_limits.getMaxDrumSpeed());
    return null;
  }

  @Override
  public Set<String> getConfiguredChannels() {
    return _channelNames;
  }

  /**
   * Bounds for the control fields. The field initializers are always replaced by the constructor's
   * arguments.
   */
  public static class Limits {
    private int _minGas = 0;
    private int _maxGas = 100;
    private int _minAirflow = 45;
    private int _maxAirflow = 100;
    private int _minDrumSpeed = 22;
    private int _maxDrumSpeed = 100;

    public Limits(int minGas, int maxGas, int minAirflow, int maxAirflow, int minDrumSpeed, int maxDrumSpeed) {
      _minGas = minGas;
      _maxGas = maxGas;
      _minAirflow = minAirflow;
      _maxAirflow = maxAirflow;
      _minDrumSpeed = minDrumSpeed;
      _maxDrumSpeed = maxDrumSpeed;
    }

    public int getMinGas() {
      return _minGas;
    }

    public void setMinGas(int minGas) {
      this._minGas = minGas;
    }

    public int getMaxGas() {
      return _maxGas;
    }

    public void setMaxGas(int maxGas) {
      this._maxGas = maxGas;
    }

    public int getMinAirflow() {
      return _minAirflow;
    }

    public void setMinAirflow(int minAirflow) {
      this._minAirflow = minAirflow;
    }

    public int getMaxAirflow() {
      return _maxAirflow;
    }

    public void setMaxAirflow(int maxAirflow) {
      this._maxAirflow = maxAirflow;
    }

    public int getMinDrumSpeed() {
      return _minDrumSpeed;
    }

    public void setMinDrumSpeed(int minDrumSpeed) {
      this._minDrumSpeed = minDrumSpeed;
    }

    public int getMaxDrumSpeed() {
      return _maxDrumSpeed;
    }

    public void setMaxDrumSpeed(int maxDrumSpeed) {
      this._maxDrumSpeed = maxDrumSpeed;
    }
  }
}
