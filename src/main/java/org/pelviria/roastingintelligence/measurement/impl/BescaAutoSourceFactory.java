/*
 * Describes a network-connected Besca roaster source and turns six user limits into scaling ranges
 * for it. getParameters publishes the inherited network parameters plus lower and upper limits for
 * gas, fan speed and drum speed, and each limit's default is the value currently stored in the
 * fields. setup validates each limit against 0 and its maximum and checks that each lower limit is
 * below its upper limit. Only then does it store the limits. getMeasurementSources reads those
 * fields to build three converters and hands them, with the inherited address, to a single
 * BescaAutoSource.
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
import org.pelviria.roastingintelligence.util.LinearValueConverter;
import org.pelviria.roastingintelligence.util.Messages;

public class BescaAutoSourceFactory extends NetworkSourceFactory {
	private static final String PARAM_LOWER_GAS_LIMIT = "lowerGasLimit";
	private static final String PARAM_UPPER_GAS_LIMIT = "upperGasLimit";
	
	/**
	 * Inclusive upper bound for either gas limit; validateParameter rejects only values strictly
	 * above it.
	 */
	private static final Integer GAS_LIMIT_MAX = 8191;
	
	//default 'flame out down limit' and 'flame out up limit' respectively
	private static final Integer LOWER_GAS_LIMIT_DEFAULT = 0;
	private static final Integer UPPER_GAS_LIMIT_DEFAULT = 4500;
	
	private static final String PARAM_LOWER_FAN_SPEED_LIMIT = "lowerFanSpeedLimit";
	private static final String PARAM_UPPER_FAN_SPEED_LIMIT = "upperFanSpeedLimit";
	
	/**
	 * Inclusive upper bound for both fan speed limits.
	 */
	private static final Integer FAN_SPEED_LIMIT_MAX = 600;
	
	//default 'fan output speed down limit' and  'fan output speed up limit' respectively
	private static final Integer LOWER_FAN_SPEED_LIMIT_DEFAULT = 125;
	private static final Integer UPPER_FAN_SPEED_LIMIT_DEFAULT = 375;
	
	private static final String PARAM_LOWER_DRUM_SPEED_LIMIT = "lowerDrumSpeedLimit";
	private static final String PARAM_UPPER_DRUM_SPEED_LIMIT = "upperDrumSpeedLimit";
	
	/**
	 * Inclusive upper bound for both drum speed limits.
	 */
	private static final Integer DRUM_SPEED_LIMIT_MAX = 600;
	
	//default 'drum output speed down limit' and  'drum output speed up limit' respectively
	private static final Integer LOWER_DRUM_SPEED_LIMIT_DEFAULT = 100;
	private static final Integer UPPER_DRUM_SPEED_LIMIT_DEFAULT = 500;
	
	/**
	 * Lower range limit for gas
	 */
	private Integer _lowerGasLimit = LOWER_GAS_LIMIT_DEFAULT;
	
	/**
	 * Upper range limit for gas
	 */
	private Integer _upperGasLimit = UPPER_GAS_LIMIT_DEFAULT;
	
	/**
	 * Lower range limit for fan speed
	 */
	private Integer _lowerFanSpeedLimit = LOWER_FAN_SPEED_LIMIT_DEFAULT;
	
	/**
	 * Upper range limit for fan speed
	 */
	private Integer _upperFanSpeedLimit = UPPER_FAN_SPEED_LIMIT_DEFAULT;
	
	/**
	 * Lower range limit for drum speed
	 */
	private Integer _lowerDrumSpeedLimit = LOWER_DRUM_SPEED_LIMIT_DEFAULT;
	
	/**
	 * Upper range limit for drum speed
	 */
	private Integer _upperDrumSpeedLimit = UPPER_DRUM_SPEED_LIMIT_DEFAULT;
	
	@Override
	protected String getDefaultIpAddress() {
		// Fallback address returned to the network base class when no address is configured.
		return "10.0.0.9";
	}
	
	@Override
	public Unit getUnit(String measureName) {
		// Unit lookup by channel name: the two temperatures are Celsius, fanSpeed is Hz, and gas,
		// airflow and drum speed (reading and control) are percent. Any other name, including
		// null, gets null.
		if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
			return Unit.CELSIUS;
		} else if ("fanSpeed".equals(measureName))
			return Unit.HZ;
		  else if ("gas".equals(measureName) ||
				   "gasControl".equals(measureName) ||
				   "airflow".equals(measureName) ||
				   "airflowControl".equals(measureName) ||
				   "drumSpeed".equals(measureName) ||
				   "drumSpeedControl".equals(measureName)) {
					return Unit.PERCENT;
		} else {
			return null;
		}
	}
	
	@Override
	public String getAlias(String measureName) {
		// The drum speed control channel is reported under the plain drumSpeed name; every other
		// name maps to itself.
		if ("drumSpeedControl".equals(measureName)) {
			return "drumSpeed";
		}
		return measureName;
	}
	
	@Override
	public Set<SourceParameter> getParameters() {
		// The inherited parameters are copied first, so they keep their order ahead of the six
		// limits appended below.
		Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(
				super.getParameters());

		// The default shown for each limit is the current field value, so after a successful setup
		// the form offers the stored values instead of the constants.
		SourceParameter parameter = new SourceParameter(PARAM_LOWER_GAS_LIMIT,
				Integer.class, String.valueOf(_lowerGasLimit));
		parameter.setDisplayName(Messages.m_(PARAM_LOWER_GAS_LIMIT) + " (Flame Out Down Limit / Burner Signal Min)");
		parameters.add(parameter);
		
		parameter = new SourceParameter(PARAM_UPPER_GAS_LIMIT,
				Integer.class, String.valueOf(_upperGasLimit));
		parameter.setDisplayName(Messages.m_(PARAM_UPPER_GAS_LIMIT) + " (Flame Out Up Limit / Burner Signal Max)");
		parameters.add(parameter);

		parameter = new SourceParameter(PARAM_LOWER_FAN_SPEED_LIMIT,
				Integer.class, String.valueOf(_lowerFanSpeedLimit));
		parameter.setDisplayName(Messages.m_(PARAM_LOWER_FAN_SPEED_LIMIT) + " (Fan Output Speed Down Limit / Fan Speed Min)");
		parameters.add(parameter);
		
		parameter = new SourceParameter(PARAM_UPPER_FAN_SPEED_LIMIT,
				Integer.class, String.valueOf(_upperFanSpeedLimit));
		parameter.setDisplayName(Messages.m_(PARAM_UPPER_FAN_SPEED_LIMIT) + " (Fan Output Speed Up Limit / Fan Speed Max)");
		parameters.add(parameter);
		
		parameter = new SourceParameter(PARAM_LOWER_DRUM_SPEED_LIMIT,
				Integer.class, String.valueOf(_lowerDrumSpeedLimit));
		parameter.setDisplayName(Messages.m_(PARAM_LOWER_DRUM_SPEED_LIMIT) + " (Drum Output Speed Down Limit / Drum Speed Min)");
		parameters.add(parameter);
		
		parameter = new SourceParameter(PARAM_UPPER_DRUM_SPEED_LIMIT,
				Integer.class, String.valueOf(_upperDrumSpeedLimit));
		parameter.setDisplayName(Messages.m_(PARAM_UPPER_DRUM_SPEED_LIMIT) + " (Drum Output Speed Up Limit / Drum Speed Max)");
		parameters.add(parameter);

		// Callers get a read-only view of the freshly built set.
		return Collections.unmodifiableSet(parameters);
	}

	/**
	 * Parses a parameter as an integer, falling back to defaultValue when the text is null, empty
	 * or whitespace. It throws IllegalArgumentException when the result is below min or above max,
	 * so both bounds themselves are accepted. Non-numeric text makes Integer.valueOf throw
	 * NumberFormatException. Example: blank upper gas text with default 4500 yields 4500, while
	 * "9000" against max 8191 is rejected.
	 */
	public Integer validateParameter(SourceParameter parameter, int min, int max, int defaultValue) {
		Integer parameterValue = null;
		
		parameterValue = StringUtils.isNotBlank(parameter.getValue()) 
				? Integer.valueOf(parameter.getValue())
				: defaultValue;
		
		if(parameterValue < min) {
			throw new IllegalArgumentException(
					String.format("%s must be greater than %d", 
						Messages.m_(parameter.getName()),
						min));
		}

		if(parameterValue > max) {
			throw new IllegalArgumentException(
					String.format("%s must be smaller than %d", 
						Messages.m_(parameter.getName()),
						max));
		}
		
		return parameterValue.intValue();
	}
	
	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		// The base class handles the network parameters before the limits are read.
		super.setup(parameters);
		
		// Locals start at the constants, not the fields, so any limit missing from the set falls
		// back to its default rather than keeping an earlier setting.
		Integer lowerGasLimit = LOWER_GAS_LIMIT_DEFAULT;
		Integer upperGasLimit = UPPER_GAS_LIMIT_DEFAULT;
		Integer lowerFanSpeedLimit = LOWER_FAN_SPEED_LIMIT_DEFAULT;
		Integer upperFanSpeedLimit = UPPER_FAN_SPEED_LIMIT_DEFAULT;
		Integer lowerDrumSpeedLimit = LOWER_DRUM_SPEED_LIMIT_DEFAULT;
		Integer upperDrumSpeedLimit = UPPER_DRUM_SPEED_LIMIT_DEFAULT;
			
		// Parameters are matched by name; names not listed here are ignored. If a name appears
		// twice, the later one wins.
		for (SourceParameter parameter : parameters) {
			if (PARAM_LOWER_GAS_LIMIT.equals(parameter.getName())) {
				lowerGasLimit = this.validateParameter(parameter,
						0, GAS_LIMIT_MAX, LOWER_GAS_LIMIT_DEFAULT);
			} else if (PARAM_UPPER_GAS_LIMIT.equals(parameter.getName())) {
				upperGasLimit = this.validateParameter(parameter, 
						0, GAS_LIMIT_MAX, UPPER_GAS_LIMIT_DEFAULT);
			} else if (PARAM_LOWER_FAN_SPEED_LIMIT.equals(parameter.getName())) {
				lowerFanSpeedLimit = this.validateParameter(parameter, 
						0, FAN_SPEED_LIMIT_MAX, LOWER_FAN_SPEED_LIMIT_DEFAULT);
			} else if (PARAM_UPPER_FAN_SPEED_LIMIT.equals(parameter.getName())) {
				upperFanSpeedLimit = this.validateParameter(parameter, 
						0, FAN_SPEED_LIMIT_MAX, UPPER_FAN_SPEED_LIMIT_DEFAULT);
			} else if (PARAM_LOWER_DRUM_SPEED_LIMIT.equals(parameter.getName())) {
				lowerDrumSpeedLimit = this.validateParameter(parameter, 
						0, DRUM_SPEED_LIMIT_MAX, LOWER_DRUM_SPEED_LIMIT_DEFAULT);
			} else if (PARAM_UPPER_DRUM_SPEED_LIMIT.equals(parameter.getName())) {
				upperDrumSpeedLimit = this.validateParameter(parameter,
						0, DRUM_SPEED_LIMIT_MAX, UPPER_DRUM_SPEED_LIMIT_DEFAULT);
			} 
		}
		
		// Equal limits are rejected as well as reversed ones, so each range has positive width.
		// For example, lower 4500 with upper 4500 fails.
		if(lowerGasLimit >= upperGasLimit) {
			throw new IllegalArgumentException(
					String.format("%s must be smaller than %s", 
						Messages.m_(PARAM_LOWER_GAS_LIMIT),
						Messages.m_(PARAM_UPPER_GAS_LIMIT)));
		}
		
		// Each pair is stored as soon as its own check passes. If a later pair fails, the earlier
		// pairs stay updated while the later ones keep their old values.
		_lowerGasLimit = lowerGasLimit;
		_upperGasLimit = upperGasLimit;
		
		if(lowerFanSpeedLimit >= upperFanSpeedLimit) {
			throw new IllegalArgumentException(
					String.format("%s must be smaller than %s", 
						Messages.m_(PARAM_LOWER_FAN_SPEED_LIMIT),
						Messages.m_(PARAM_UPPER_FAN_SPEED_LIMIT)));
		}
		
		_lowerFanSpeedLimit = lowerFanSpeedLimit;
		_upperFanSpeedLimit = upperFanSpeedLimit;
		
		if(lowerDrumSpeedLimit >= upperDrumSpeedLimit) {
			throw new IllegalArgumentException(
					String.format("%s must be smaller than %s", 
						Messages.m_(PARAM_LOWER_DRUM_SPEED_LIMIT),
						Messages.m_(PARAM_UPPER_DRUM_SPEED_LIMIT)));
		}
		
		_lowerDrumSpeedLimit = lowerDrumSpeedLimit;
		_upperDrumSpeedLimit = upperDrumSpeedLimit;
	}
	
	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		// Each converter receives the stored lower and upper raw limits together with 0.0 and
		// 100.0. New converters are built on every call, so limits changed by setup apply to
		// sources created afterwards.
		LinearValueConverter gasConverter = new LinearValueConverter(_lowerGasLimit.intValue(), _upperGasLimit.intValue(), 0.0, 100.0);
		LinearValueConverter fanSpeedConverter = new LinearValueConverter(_lowerFanSpeedLimit.intValue(), _upperFanSpeedLimit.intValue(), 0.0, 100.0);
		LinearValueConverter drumSpeedConverter = new LinearValueConverter(_lowerDrumSpeedLimit.intValue(), _upperDrumSpeedLimit.intValue(), 0.0, 100.0);
		
		// _inetAddress is inherited from the network base class and is not set in this class.
		BescaAutoSource source = new BescaAutoSource(this, _inetAddress, gasConverter, fanSpeedConverter, drumSpeedConverter);

		// Exactly one source is returned per call.
		return new MeasurementSource[] { source };
	}
}
