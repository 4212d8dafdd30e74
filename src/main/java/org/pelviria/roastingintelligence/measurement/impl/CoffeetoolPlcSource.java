/*
 * Talks Modbus TCP to a PLC whose first twelve holding registers hold six 32-bit floats, two
 * registers each with the low word first: burner, exhaust and bean temperature, then gas, airflow
 * and drum speed. getValues reads the whole block and decodes each pair with getDoubleWord.
 * setValue encodes one control value with getWords and writes its two registers. Both methods are
 * synchronized. A failed read closes the connection, so isReady stays false until open runs again,
 * which setValue does on demand.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.Register;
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
 * Facade for the PLC found in Coffeetool Roaster to read sensors and
 * write gas, airflow and drum speed levels.
 */
public class CoffeetoolPlcSource extends AbstractMeasurementSource implements MeasurementReaderWriter {
  /**
   * Retry count used for both reads and writes.
   */
  private static final int MODBUS_TCP_RETRIES = 1;
  /**
   * Offset of the first register of each two-register float. The temperatures sit at offsets 0, 2
   * and 4.
   */
  private static final int GAS_REGISTER = 0x06;
  private static final int AIRFLOW_REGISTER = 0x08;
  private static final int DRUM_SPEED_REGISTER = 0x0A;

  private final Log _log = LogFactory.getLog(CoffeetoolPlcSource.class);

  private final TCPMasterConnection _connection;
  
  private Set<String> _channelNames = Collections.emptySet();

  public CoffeetoolPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
    this(factory, ipAddress, 502);
  }

  public CoffeetoolPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
    super(factory);
    _connection = new TCPMasterConnection(ipAddress);
    _connection.setPort(port);
    // Socket timeout in milliseconds.
    _connection.setTimeout(300);
  }

  /**
   * Failures are logged, not thrown, so callers check isReady afterwards.
   */
  @Override
  public void open() {
    try {
      _log.info("Open connection to "+ _connection.getAddress());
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

  @Override
  public void configure(Collection<Channel> channels) {
    _channelNames = new LinkedHashSet<String>();
    for (Channel channel : channels) {
      _channelNames.add(channel.getName());
    }
  }

  @Override
  public Set<String> getConfiguredChannels() {
    return _channelNames;
  }

  /**
   * Unit of this source itself. Per-measurement units come from the factory's getUnit.
   */
  public Unit getUnit() {
    return Unit.CELSIUS;
  }

  /**
   * Reads all twelve registers on every call. Returns null for unknown channels or a failed read.
   */
  @Override
  public Double getValue(String channelName) {
    return getValues().get(channelName);
  }

  /**
   * Retrieves four bytes of data from specified index and returns
   * value as double.
   *
   * @param response Response data from PLC
   * @param index Index of data to read
   * @return Double value
   */
  private double getDoubleWord(ReadMultipleRegistersResponse response, int index) {
    int lower = response.getRegisterValue(index);
    int higher = response.getRegisterValue(index + 1);
    // The low word fills the lower 16 bits. For example, lower 0x0000 and higher 0x3F80 give bits
    // 0x3F800000, which is the float 1.0, then widened to double.
    return Float.intBitsToFloat(higher<<16 | lower);
  }
  
  /**
   * Inverse of getDoubleWord: splits the float's bits into a low and a high word, low first, to
   * match the read order. For example, 1.0 gives 0x0000 then 0x3F80. The value is narrowed to
   * float first, so precision beyond float is lost.
   */
  private Register [] getWords(Double value) {
    int bitsAsInt = Float.floatToIntBits(value.floatValue());
    int hiWord = bitsAsInt >> 16;
    int loWord = bitsAsInt & 0xFFFF;
    SimpleRegister[] registers = new SimpleRegister[] { new SimpleRegister(loWord), new SimpleRegister(hiWord) };
    return registers;
  }

  @Override
  public synchronized Map<String,Double> getValues() {
    if (!isReady()) {
      return Collections.emptyMap();
    }
    try {
      ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
      transaction.setRetries(MODBUS_TCP_RETRIES);
      // No unit ID is set here, so the j2mod default applies.
      ModbusRequest request = new ReadMultipleRegistersRequest(0, 12);

      transaction.setRequest(request);
      transaction.execute();
      
      ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
      Map<String,Double> values = new LinkedHashMap<String,Double>();

      // Temperatures are stored even when the decoded float is NaN or infinite.
      values.put("burnerTemperature", getDoubleWord(response, 0));
      values.put("exhaustTemperature", getDoubleWord(response, 2));
      values.put("beanTemperature", getDoubleWord(response, 4));
      
      Double gasValue = getDoubleWord(response, GAS_REGISTER);
      // A control reading that does not decode to a finite number is left out, so getValue returns
      // null for it.
      if (gasValue != null && Double.isFinite(gasValue)) {
        values.put("gas", gasValue);
        values.put("gasControl", gasValue);
      }

      Double airflowValue = getDoubleWord(response, AIRFLOW_REGISTER);
      if (airflowValue != null && Double.isFinite(airflowValue)) {
        values.put("airflow", airflowValue);
        values.put("airflowControl", airflowValue);
      }

      Double drumSpeedValue = getDoubleWord(response, DRUM_SPEED_REGISTER);
      if (drumSpeedValue != null && Double.isFinite(drumSpeedValue)) {
        values.put("drumSpeed", drumSpeedValue);
        values.put("drumSpeedControl", drumSpeedValue);
      }

      return values;
    } catch (Exception ex) {
      // Any read failure closes the connection and notifies listeners.
      _log.error("Error processing Modbus request", ex);
      _connection.close();
      fireStatusChanged();
    }
    return Collections.emptyMap();
  }

  /**
   * Control fields are bounded to 0..100 regardless of configuration, and other fields get null.
   */
  @Override
  public Double getMinValue(String field) {
    switch (field) {
      case "gasControl":
      case "airflowControl":
      case "drumSpeedControl":
        return Double.valueOf(0.0);
      default:
        return null;
    }
  }

  @Override
  public Double getMaxValue(String field) {
    switch (field) {
      case "gasControl":
      case "airflowControl":
      case "drumSpeedControl":
        return Double.valueOf(100.0);
      default:
        return null;
    }
  }
  
  /**
   * Only the three control fields are accepted; any other name throws. Connect failures and write
   * errors are only logged, so the caller gets no signal.
   */
  @Override
  public synchronized void setValue(String field, Double value) {
    if (!"gasControl".equals(field) && !"airflowControl".equals(field) && !"drumSpeedControl".equals(field)) {
      throw new IllegalArgumentException("Field not supported: " + field);
    }
    if (!isReady()) {
      open();
      if (!isReady()) {
        _log.error("Failed to write gas value because connecting failed");
        return;
      }
    }
    try {
      _log.info("Writing gasControl value: "+ value);
      int register;
      switch (field) {
        case "airflowControl":
          register = AIRFLOW_REGISTER;
          break;
        case "drumSpeedControl":
          register = DRUM_SPEED_REGISTER;
          break;
        default:
          register = GAS_REGISTER;
      }
      ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
      transaction.setRetries(MODBUS_TCP_RETRIES);
      Register [] newGasValue = getWords(value);
      WriteMultipleRegistersRequest request = new WriteMultipleRegistersRequest(register, newGasValue);
      
      transaction.setRequest(request);
      transaction.execute();
      
      WriteMultipleRegistersResponse response = (WriteMultipleRegistersResponse) transaction.getResponse();
      // A write counts as successful only when the device echoes the same start register and a
      // count of two words.
      if (response.getReference() != register || response.getWordCount() != newGasValue.length) {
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
}
