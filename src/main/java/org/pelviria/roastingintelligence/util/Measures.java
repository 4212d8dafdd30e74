/*
 * Curve-name constants, regular expressions for groups of names, helpers that derive reference and
 * between-batch curve names, and a static table of default units per curve. The table stays empty
 * until initDefaultMeasureUnits fills it from the preferences. getDefaultMeasureUnits hands out a
 * read-only view of that same table, so callers see entries added by a later initialisation.
 */
package org.pelviria.roastingintelligence.util;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Measures {

	/**
	 * Carries a trailing space, so "Perfect " + name needs no separator.
	 */
	public static final String REFERENCE_PREFIX = "Perfect ";

	/**
	 * Matches names of at least one character followed by Temperature, such as beanTemperature or
	 * endTemperature, but not Temperature alone.
	 */
	public static final String TEMPERATURE_PATTERN = ".+Temperature";

	public static final String BEAN_TEMPERATURE = "beanTemperature";
	/**
	 * Resolves to beanTemperaturePrediction, which PREDICTION_PATTERN matches.
	 */
	public static final String PREDICTION = BEAN_TEMPERATURE + "Prediction";
	public static final String ENVIRONMENTAL_TEMPERATURE = "environmentalTemperature";
	public static final String EXHAUST_TEMPERATURE_CONTROL = "exhaustTemperatureControl";

	/**
	 * Either case of the c is accepted, so gasControl and exhaustTemperatureControl both match;
	 * PREDICTION_PATTERN treats its p the same way.
	 */
	public static final String CONTROL_PATTERN = ".+[cC]ontrol";
	public static final String PREDICTION_PATTERN = ".+[pP]rediction";
	/**
	 * Matches a non-empty bracketed part followed by RoR and any suffix, e.g.
	 * [beanTemperature]RoR.
	 */
	public static final String PREDICTION_ROR_PATTERN = "\\[.+\\]RoR.*";
	public static final String GAS_CONTROL = "gasControl";
	public static final String AIRFLOW_CONTROL = "airflowControl";
	public static final String DRUM_PRESSURE_CONTROL = "drumPressureControl";
	public static final String DRUM_SPEED_CONTROL = "drumSpeedControl";

	public static final String EXHAUST_TEMPERATURE = "exhaustTemperature";
	public static final String BURNER_TEMPERATURE = "burnerTemperature";
	public static final String INLET_TEMPERATURE = "inletTemperature";
	public static final String STACK_TEMPERATURE = "stackTemperature";
	public static final String RETURN_TEMPERATURE = "returnTemperature";
	public static final String AFTERBURNER_TEMPERATURE = "afterburnerTemperature";
	public static final String AFTERBURNER2_TEMPERATURE = "afterburnerTemperature2";
	public static final String DRUM_TEMPERATURE = "drumTemperature";
	public static final String OTHER_TEMPERATURE = "otherTemperature";
	public static final String AMBIENT_TEMPERATURE = "ambientTemperature";

	public static final String DRUM_PRESSURE = "drumPressure";
	public static final String DRUM_SPEED = "drumSpeed";

	public static final String FAN_SPEED = "fanSpeed";

	public static final String GAS = "gas";
	public static final String GAS_PRESSURE = "gasPressure";
	public static final String AIRFLOW = "airflow";

	public static final String END_TEMERATURE = "endTemperature";

	public static final String ROAST_VALUE = "roastValue";
	public static final String ROAST_VALUE2 = "roastValue2";
	public static final String ROAST_COLOR = "roastColor";

	public static final String DURATION = "duration";
	public static final String DEVELOPMENT_TIME = "developmentTime";
	public static final String DEVELOPMENT_TIME_RATIO = "developmentTimeRatio";

	public static final String START_WEIGHT = "startWeight";
	public static final String END_WEIGHT = "endWeight";
	public static final String WEIGHT_LOSS = "weightLoss";

	/**
	 * Appends a fixed suffix, e.g. beanTemperature becomes beanTemperatureReference;
	 * curveNameForBetweenBatch works the same way with BetweenBatch.
	 */
	public static String curveNameForReference(final String curveName) {
		return curveName + "Reference";
	}

	public static String curveNameForBetweenBatch(final String curveName) {
		return curveName + "BetweenBatch";
	}

	public static Map<String, Unit> getDefaultMeasureUnits() {
		// Each call wraps the live map, so the view rejects changes but reflects later puts.
		return Collections.unmodifiableMap(DEFAULT_MEASURE_UNITS);
	}

	/**
	 * Although declared after its getter, it is initialised during class loading, before any
	 * static method can run.
	 */
	private static final Map<String, Unit> DEFAULT_MEASURE_UNITS = new HashMap<String,Unit>();

	/**
	 * Each curve gets whatever preferences.getUnit returns for its base unit, and calling this
	 * again overwrites the entries with the current answers. The control curves and fanSpeed get
	 * no entry, so looking them up yields null.
	 */
	public static void initDefaultMeasureUnits(final Preferences preferences) {
		DEFAULT_MEASURE_UNITS.put(ROAST_VALUE, preferences.getUnit(Unit.AGTRON_COMMERCIAL));
		DEFAULT_MEASURE_UNITS.put(ROAST_VALUE2, preferences.getUnit(Unit.AGTRON_COMMERCIAL));
		DEFAULT_MEASURE_UNITS.put(AFTERBURNER_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(AFTERBURNER2_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(AMBIENT_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(BEAN_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(BURNER_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(DRUM_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(END_TEMERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(ENVIRONMENTAL_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(EXHAUST_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(INLET_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(OTHER_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(PREDICTION, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(RETURN_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(STACK_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(ROAST_COLOR, preferences.getUnit(Unit.COLORTRACK));
		DEFAULT_MEASURE_UNITS.put(END_WEIGHT, preferences.getUnit(Unit.KG));
		DEFAULT_MEASURE_UNITS.put(START_WEIGHT, preferences.getUnit(Unit.KG));
		DEFAULT_MEASURE_UNITS.put(GAS_PRESSURE, preferences.getUnit(Unit.MILLIBAR));
		DEFAULT_MEASURE_UNITS.put(DRUM_PRESSURE, preferences.getUnit(Unit.MILLIBAR));
		DEFAULT_MEASURE_UNITS.put(AIRFLOW, preferences.getUnit(Unit.PERCENT));
		DEFAULT_MEASURE_UNITS.put(DEVELOPMENT_TIME_RATIO, preferences.getUnit(Unit.PERCENT));
		DEFAULT_MEASURE_UNITS.put(DRUM_SPEED, preferences.getUnit(Unit.PERCENT));
		DEFAULT_MEASURE_UNITS.put(GAS, preferences.getUnit(Unit.PERCENT));
		DEFAULT_MEASURE_UNITS.put(WEIGHT_LOSS, preferences.getUnit(Unit.PERCENT));
		// Both time curves ask for the second as their base unit.
		DEFAULT_MEASURE_UNITS.put(DEVELOPMENT_TIME, preferences.getUnit(Unit.SECOND));
		DEFAULT_MEASURE_UNITS.put(DURATION, preferences.getUnit(Unit.SECOND));
	}

	private Measures() {
		// empty
	}

}
