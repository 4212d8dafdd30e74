/*
 * Builds a single CoffedNetworkSource from the network settings handled by the superclass plus six
 * user-entered bounds for gas, airflow and drum speed. getParameters offers the bounds as string
 * parameters prefilled with the last accepted values. setup checks each bound against a fixed
 * allowed range, then checks that each min is below its max. getMeasurementSources passes the
 * stored bounds to the source, so setup has to succeed first.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.util.Messages;

public class CoffedNetworkSourceFactory extends NetworkSourceFactory {
  /**
   * Parameter names, which also serve as message keys for Messages.m_ in validation errors.
   */
  private static final String PARAM_MIN_GAS = "minGas";
  private static final String PARAM_MAX_GAS = "maxGas";
  private static final String PARAM_MIN_AIRFLOW = "minAirflow";
  private static final String PARAM_MAX_AIRFLOW = "maxAirflow";
  private static final String PARAM_MIN_DRUM_SPEED = "minDrumSpeed";
  private static final String PARAM_MAX_DRUM_SPEED = "maxDrumSpeed";
  
  /**
   * Inclusive range each user-entered bound must fall in. The min and max of one quantity share
   * the same range.
   */
  private static final int GAS_MIN = 0;
  private static final int GAS_MAX = 100;
  private static final int AIRFLOW_MIN = 45;
  private static final int AIRFLOW_MAX = 100;
  private static final int DRUM_SPEED_MIN = 22;
  private static final int DRUM_SPEED_MAX = 100;

  /**
   * Last accepted bounds, null until setup has stored them.
   */
  private Integer _minGas;
  private Integer _maxGas;
  private Integer _minAirflow;
  private Integer _maxAirflow;
  private Integer _minDrumSpeed;
  private Integer _maxDrumSpeed;
  
  @Override
  protected String getDefaultIpAddress() {
    return "10.0.0.100";
  }

  /**
   * Maps measurement names to units. Drum speed is in RPM, gas and airflow are percentages, and
   * unknown names give null.
   */
  @Override
  public Unit getUnit(String measureName) {
    if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
      return Unit.CELSIUS;
    }
    if ("drumSpeed".equals(measureName) || "drumSpeedControl".equals(measureName)) {
      return Unit.RPM;
    }
    if ("gas".equals(measureName) || "airflow".equals(measureName) || "gasControl".equals(measureName) || "airflowControl".equals(measureName)) {
      return Unit.PERCENT;
    }
    return null;
  }
  
  /**
   * Copies the superclass parameters and appends the six bounds in a fixed order. A bound not yet
   * set is offered as an empty string, and the result is unmodifiable.
   */
  @Override
  public Set<SourceParameter> getParameters() {
    Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());
    
    SourceParameter minGasParameter = new SourceParameter(PARAM_MIN_GAS, String.class, _minGas!=null ? String.valueOf(_minGas) : "");
    parameters.add(minGasParameter);

    SourceParameter maxGasParameter = new SourceParameter(PARAM_MAX_GAS, String.class, _maxGas!=null ? String.valueOf(_maxGas) : "");
    parameters.add(maxGasParameter);

    SourceParameter minAirflowParameter = new SourceParameter(PARAM_MIN_AIRFLOW, String.class, _minAirflow!=null ? String.valueOf(_minAirflow) : "");
    parameters.add(minAirflowParameter);

    SourceParameter maxAirflowParameter = new SourceParameter(PARAM_MAX_AIRFLOW, String.class, _maxAirflow!=null ? String.valueOf(_maxAirflow) : "");
    parameters.add(maxAirflowParameter);

    SourceParameter minDrumSpeedParameter = new SourceParameter(PARAM_MIN_DRUM_SPEED, String.class, _minDrumSpeed!=null ? String.valueOf(_minDrumSpeed) : "");
    parameters.add(minDrumSpeedParameter);

    SourceParameter maxDrumSpeedParameter = new SourceParameter(PARAM_MAX_DRUM_SPEED, String.class, _maxDrumSpeed!=null ? String.valueOf(_maxDrumSpeed) : "");
    parameters.add(maxDrumSpeedParameter);
    
    return Collections.unmodifiableSet(parameters);
  }
  
  /**
   * Rejects a blank value, then parses it with Integer.valueOf, which throws NumberFormatException
   * on non-numeric text, then checks the inclusive range. For example, minAirflow "40" fails
   * against 45..100, while "45" passes.
   */
  public Integer validateParameter(SourceParameter parameter, int min, int max) {
    Integer parameterValue = null;
    if (StringUtils.isBlank(parameter.getValue())) {
      throw new IllegalArgumentException(String.format("%s required", Messages.m_(parameter.getName())));
    }
    parameterValue = Integer.valueOf(parameter.getValue());
    if (parameterValue < min) {
      throw new IllegalArgumentException(String.format("%s must be greater than %d", Messages.m_(parameter.getName()), min));
    }
    if (parameterValue > max) {
      throw new IllegalArgumentException(String.format("%s must be smaller than %d", Messages.m_(parameter.getName()), max));
    }
    return parameterValue;
  }

  /**
   * Each pair is checked strictly, so an equal min and max are rejected, for example minGas 50
   * with maxGas 50. Pairs are stored as soon as they pass, so a failure in a later pair leaves the
   * earlier pairs already updated.
   */
  @Override
  public void setup(Set<SourceParameter> parameters) throws Exception {
    // Superclass settings are applied first, so they take effect even if a bound below is
    // rejected.
    super.setup(parameters);
    
    Integer minGas = null, maxGas = null;
    Integer minAirflow = null, maxAirflow = null;
    Integer minDrumSpeed = null, maxDrumSpeed = null;
    
    // Names that match no bound are skipped here because they belong to the superclass.
    for (SourceParameter parameter : parameters) {
      if (PARAM_MIN_GAS.equals(parameter.getName())) {
        minGas = validateParameter(parameter, GAS_MIN, GAS_MAX);
      }
      else if (PARAM_MAX_GAS.equals(parameter.getName())) {
        maxGas = validateParameter(parameter, GAS_MIN, GAS_MAX);
      }
      else if (PARAM_MIN_AIRFLOW.equals(parameter.getName())) {
        minAirflow = validateParameter(parameter, AIRFLOW_MIN, AIRFLOW_MAX);
      }
      else if (PARAM_MAX_AIRFLOW.equals(parameter.getName())) {
        maxAirflow = validateParameter(parameter, AIRFLOW_MIN, AIRFLOW_MAX);
      }
      else if (PARAM_MIN_DRUM_SPEED.equals(parameter.getName())) {
        minDrumSpeed = validateParameter(parameter, DRUM_SPEED_MIN, DRUM_SPEED_MAX);
      }
      else if (PARAM_MAX_DRUM_SPEED.equals(parameter.getName())) {
        maxDrumSpeed = validateParameter(parameter, DRUM_SPEED_MIN, DRUM_SPEED_MAX);
      }
    }
    if (minGas >= maxGas) {
      throw new IllegalArgumentException(String.format("%s must be smaller than %s", Messages.m_(PARAM_MIN_GAS), Messages.m_(PARAM_MAX_GAS)));
    }
    _minGas = minGas;
    _maxGas = maxGas;
      
    if (minAirflow >= maxAirflow) {
      throw new IllegalArgumentException(String.format("%s must be smaller than %s", Messages.m_(PARAM_MIN_AIRFLOW), Messages.m_(PARAM_MAX_AIRFLOW)));
    }
    _minAirflow = minAirflow;
    _maxAirflow = maxAirflow;

    if (minDrumSpeed >= maxDrumSpeed) {
      throw new IllegalArgumentException(String.format("%s must be smaller than %s", Messages.m_(PARAM_MIN_DRUM_SPEED), Messages.m_(PARAM_MAX_DRUM_SPEED)));
    }
    _minDrumSpeed = minDrumSpeed;
    _maxDrumSpeed = maxDrumSpeed;
  }

  /**
   * Any failure while building is rethrown as IOException without the original cause. This
   * includes unboxing a bound that setup never stored.
   */
  @Override
  public MeasurementSource[] getMeasurementSources() throws IOException {
    try {
      return new MeasurementSource[] {
        new CoffedNetworkSource(this, _inetAddress, new CoffedNetworkSource.Limits(
            _minGas, _maxGas, _minAirflow, _maxAirflow, _minDrumSpeed, _maxDrumSpeed
        ))
      };
    } catch (Exception ex) {
      throw new IOException("Error initializing measurement source " + CoffedNetworkSource.class.getSimpleName());
    }
  }
  
  /**
   * Shows only the simple class name.
   */
  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}
