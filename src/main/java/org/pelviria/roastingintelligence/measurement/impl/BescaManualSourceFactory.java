/*
 * Lets a user choose the Besca Manual machine version and creates the matching serial source.
 * getParameters lists the version first, then the inherited serial settings. setup stores the
 * chosen version, and getMeasurementSources builds 9600 baud, 8 data bit RTU port settings. It
 * then returns a BescaManualV2Source for MANUAL_V2, or a BescaManualSource for V1 and Bee.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

public class BescaManualSourceFactory extends SerialSourceFactory {
	
	public static enum BescaManualVersion {
		MANUAL_V1,
		MANUAL_V2,
		BEE
	}

	/** Logger. */
	private static final Log _log = LogFactory.getLog(BescaManualSourceFactory.class);
	
	private static final String PARAM_VERSION = "version";
	
	/**
	 * Default version, kept until setup reads a version parameter.
	 */
	private BescaManualVersion _bescaManualVersion = BescaManualVersion.MANUAL_V2;

	public BescaManualSourceFactory() {
	}
	
	@Override
	public Unit getUnit(String param) {
		if ("beanTemperature".equals(param) ||
			"exhaustTemperature".equals(param)) {
			return Unit.CELSIUS;
		} else {
			return null;
		}
	}

	@Override
	public Set<SourceParameter> getParameters() {
		Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>();

		// The current version is the preselected value, and the three enum names are the
		// selectable options with short display labels.
		SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, _bescaManualVersion != null ? _bescaManualVersion.name() : null);
		version.setOptions(new String[]{BescaManualVersion.MANUAL_V1.name(), 
				BescaManualVersion.MANUAL_V2.name(),
				BescaManualVersion.BEE.name()});
		version.setOptionDisplayName(BescaManualVersion.MANUAL_V1.name(), "V1");
		version.setOptionDisplayName(BescaManualVersion.MANUAL_V2.name(), "V2");
		version.setOptionDisplayName(BescaManualVersion.BEE.name(), "Bee");
		parameters.add(version);

		// Inherited serial parameters follow the version entry.
		parameters.addAll(super.getParameters());
		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		super.setup(parameters);

		for (SourceParameter parameter : parameters) {
			if (PARAM_VERSION.equals(parameter.getName())) {
				String value = parameter.getValue(); 
				// A present but blank version is rejected. An unknown name makes
				// BescaManualVersion.valueOf throw IllegalArgumentException. If no version
				// parameter is given at all, the previous version is kept.
				if (value == null || value.trim().length() == 0 ) {
					throw new IllegalArgumentException("Version of the Besca Manual machine required!");
				}
				else {
					_bescaManualVersion = BescaManualVersion.valueOf(value);
				}
				
			} 
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		try {
			SerialParameters parameters = new SerialParameters();
			parameters.setPortName(_serialPort);
			parameters.setBaudRate(9600);
			parameters.setDatabits(8);
			// no parity, one stop bit
			parameters.setParity(0);
			parameters.setStopbits(1);
			parameters.setEncoding("rtu");
			parameters.setEcho(false);
			
			// MANUAL_V2 reads both temperatures from one register block, so it has its own source
			// class.
			if (BescaManualVersion.MANUAL_V2.equals(_bescaManualVersion)) {
				return new MeasurementSource[] { new BescaManualV2Source(this, parameters) };
			} else {
				return new MeasurementSource[] { new BescaManualSource(this, parameters, _bescaManualVersion) };				
			}
			
		} catch (Exception ex) {
			// Any failure while building the source is rethrown as an IOException naming the class
			// that was being created.
			throw new IOException(
				"Error initializing "
					+ (BescaManualVersion.MANUAL_V2.equals(_bescaManualVersion) ? BescaManualV2Source.class : BescaManualSource.class)
						.getSimpleName(), ex);
		}
	}
}
