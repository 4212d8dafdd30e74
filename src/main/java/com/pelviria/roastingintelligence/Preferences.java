/*
 * Holds the user's settings as a mutable bean that Jackson reads and writes through its getters
 * and setters; the "preferences" filter id lets the writing side pick which properties are
 * written. Unit choices are resolved by compatibility: the weight unit is checked first, then the
 * preferred-unit list in order, and otherwise the unit that was asked for is returned. Source
 * parameters are stored per factory, keyed by the factory's simple class name, and merge lays the
 * stored values over a factory's own parameters by matching names. Most collection setters copy
 * their input, and the three enabled-event setters store sorted copies.
 */
package com.pelviria.roastingintelligence;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.util.model.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Smoothing;
import org.pelviria.roastingintelligence.util.json.SourceParameterDeserializer;
import org.pelviria.roastingintelligence.util.json.SourceParameterSerializer;

/** The user's settings, kept in preferences.json (machine, channels and sources in machine.json). */
@JsonFilter("preferences")
public class Preferences {

	/**
	 * Default for the three enabled-event fields, already in natural String order (uppercase sorts
	 * before lowercase), which is the order the setters store. All three fields hold this one
	 * array until a setter replaces it.
	 */
	private static final String[] ALL_EVENTS = { "TEXT_COMMENT", "airflow", "colorChange", "firstCrack", "gas", "secondCrack" };

	private Locale _locale;
	/**
	 * Order matters: getPreferredUnit returns the first compatible entry. setPreferredUnit keeps
	 * at most one entry of each kind.
	 */
	private List<Unit> _preferredUnits = new ArrayList<>(Arrays.asList(Unit.CELSIUS, Unit.KILOPASCAL));
	/**
	 * Checked before _preferredUnits, so for weights this unit wins over any compatible entry in
	 * the list.
	 */
	private Unit _weightUnit = Unit.KG;
	private Unit _roastValueUnit = Unit.AGTRON_GOURMET;
	private Unit _roastValue2Unit = Unit.AGTRON_GOURMET;
	private boolean _commentingByTemp;
	private AppModel.TimerType _timerType = Defaults.TIMER_TYPE;
	private boolean _stopRoastingConfirmationEnabled;
	private boolean _curvePredictionEnabled;
	private boolean _firstCrackPredictionEnabled;
	private boolean _flickPredictionEnabled;
	private int _curvePredictionRequestInterval = 10;
	private boolean _soundAlarmOnEventsEnabled = true;
	private boolean _alarmsToastNotificationEnabled = true;
	private int _alarmsSoundRepetitions = 1;
	private double _alarmsSoundVolume = 1.0;
	private boolean _betweenBatchProtocolEnabled;
	private Smoothing _rorSmoothing = Smoothing.STANDARD;
	private int _ror = 60;
	private boolean _replayEnabled;
	private int _resetGasThreshold = -1;
	private boolean _eventAutoMarking = true;
	private boolean _autoDetectionEnabled = true;
	private boolean _autoStartEnabled;
	private double _startThreshold = Defaults.TEMPERATURE_DROP_START.doubleValue();
	private double _endThreshold = Defaults.TEMPERATURE_DROP_END.doubleValue();
	private boolean _referenceCommentHistoryHidden;
	private int _gasCurveAsCommentsThreshold;
	private String[] _enabledEventsChart = ALL_EVENTS;
	private String[] _enabledEventsSidebar = ALL_EVENTS;
	private String[] _enabledEventsPopup = ALL_EVENTS;
	/**
	 * A TreeSet keeps the pre-filled event names sorted and free of duplicates.
	 */
	private Set<String> _preFills = new TreeSet<>();
	private int _numCommentsSidebar = 3;
	private boolean _timeLapseEnabled;
	private int _maxRoastCount = 20;
	/**
	 * 30 * 60 * 1000 = 1 800 000, which is thirty minutes counted in milliseconds.
	 */
	private int _maxRoastingTime = 30 * 60 * 1000;
	private long _time = 1020;
	private double _minTemp = 45;
	private double _maxTemp = 275;
	private double _minRiseRate = 0;
	private double _maxRiseRate = 56;
	private Integer _printFontSize = 10;
	private RoastLabel.QrCodePosition _printQrCodePosition = RoastLabel.QrCodePosition.BOTTOM;
	private String _printLabelStyle = "DEFAULT";
	/**
	 * A copy of the defaults, so editing this map leaves Defaults.PRINT_LABEL_MAPPING unchanged.
	 */
	private Map<String, String> _printLabelMapping = new LinkedHashMap<>(Defaults.PRINT_LABEL_MAPPING);
	private Long _selectedMachineId;
	private Collection<Channel> _channels = new ArrayList<>();
	/**
	 * Starts as an empty array rather than null.
	 */
	private String[] _channelOrder = new String[0];
	/**
	 * Keyed by the simple class name of a MeasurementSourceFactory, as merge looks it up.
	 */
	private Map<String, Set<SourceParameter>> _sourceConfigurations = new LinkedHashMap<>();

	/** The unit the user prefers for measures of the given unit's kind, or that unit itself. */
	public Unit getPreferredUnit(final Unit unit) {
		// Any unit compatible with the weight unit resolves to the weight unit, even if a
		// compatible unit also sits in the list.
		if (unit.isCompatible(_weightUnit)) {
			return _weightUnit;
		}
		// Takes the first compatible entry in list order and falls back to the argument itself.
		// For example, with the defaults [CELSIUS, KILOPASCAL], asking for PASCAL returns
		// KILOPASCAL when those two are compatible, and returns PASCAL otherwise.
		return _preferredUnits.stream().filter(unit::isCompatible).findFirst().orElse(unit);
	}

	/**
	 * Removes every compatible entry and then appends the new one, so each kind keeps one entry
	 * and that kind moves to the end of the list. _weightUnit is not changed here, so for weights
	 * getPreferredUnit still returns _weightUnit.
	 */
	public void setPreferredUnit(final Unit unit) {
		_preferredUnits.removeIf(unit::isCompatible);
		_preferredUnits.add(unit);
	}

	/**
	 * Returns the same result as getPreferredUnit. It takes an argument, so Jackson does not see
	 * it as a property.
	 */
	public Unit getUnit(final Unit unit) {
		return getPreferredUnit(unit);
	}

	/**
	 * Derived from the preferred units, so it is kept out of the JSON. With the defaults it
	 * returns CELSIUS.
	 */
	@JsonIgnore
	public Unit getTemperatureUnit() {
		return getPreferredUnit(Unit.CELSIUS);
	}

	/**
	 * Resolved through compatibility with PASCAL, so the stored KILOPASCAL default answers if the
	 * two are compatible.
	 */
	@JsonIgnore
	public Unit getPressureUnit() {
		return getPreferredUnit(Unit.PASCAL);
	}

	/** The parameters of the source factory with the values configured for it. */
	public Set<SourceParameter> merge(final MeasurementSourceFactory sourceFactory) {
		final Set<SourceParameter> parameters = new LinkedHashSet<>(sourceFactory.getParameters());
		final Set<SourceParameter> configured = _sourceConfigurations.get(sourceFactory.getClass().getSimpleName());
		if (configured != null) {
			for (final SourceParameter parameter : parameters) {
				configured.stream().filter(c -> c.getName().equals(parameter.getName())).findFirst()
					.ifPresent(c -> parameter.setValue(c.getValue()));
			}
		}
		return parameters;
	}

	/**
	 * Written under the JSON name "sources" through the custom serializer, instead of the
	 * field-derived name.
	 */
	@JsonProperty("sources")
	@JsonSerialize(using = SourceParameterSerializer.class)
	public Map<String, Set<SourceParameter>> getSourceConfigurations() {
		return _sourceConfigurations;
	}

	/**
	 * Read from "sources" through the custom deserializer. The map is stored as given, not copied.
	 */
	@JsonProperty("sources")
	@JsonDeserialize(using = SourceParameterDeserializer.class)
	public void setSourceConfigurations(final Map<String, Set<SourceParameter>> sourceConfigurations) {
		_sourceConfigurations = sourceConfigurations;
	}

	/**
	 * Adding a name that is present, or removing one that is absent, changes nothing.
	 */
	public void setPreFill(final String event, final boolean preFill) {
		if (preFill) {
			_preFills.add(event);
		} else {
			_preFills.remove(event);
		}
	}

	/**
	 * Sorts a clone, so the caller's array keeps its order. A null array throws
	 * NullPointerException.
	 */
	private static String[] sorted(final String[] events) {
		final String[] copy = events.clone();
		Arrays.sort(copy);
		return copy;
	}

	public Locale getLocale() { return _locale; }
	public void setLocale(final Locale locale) { _locale = locale; }
	public List<Unit> getPreferredUnits() { return _preferredUnits; }
	/**
	 * Copies into an ArrayList this object owns, so removeIf and add in setPreferredUnit work even
	 * when the caller passed an unmodifiable list.
	 */
	public void setPreferredUnits(final List<Unit> preferredUnits) { _preferredUnits = new ArrayList<>(preferredUnits); }
	public Unit getWeightUnit() { return _weightUnit; }
	public void setWeightUnit(final Unit weightUnit) { _weightUnit = weightUnit; }
	public Unit getRoastValueUnit() { return _roastValueUnit; }
	public void setRoastValueUnit(final Unit roastValueUnit) { _roastValueUnit = roastValueUnit; }
	public Unit getRoastValue2Unit() { return _roastValue2Unit; }
	public void setRoastValue2Unit(final Unit roastValue2Unit) { _roastValue2Unit = roastValue2Unit; }
	public boolean isCommentingByTemp() { return _commentingByTemp; }
	public void setCommentingByTemp(final boolean commentingByTemp) { _commentingByTemp = commentingByTemp; }
	public AppModel.TimerType getTimerType() { return _timerType; }
	public void setTimerType(final AppModel.TimerType timerType) { _timerType = timerType; }
	public boolean isStopRoastingConfirmationEnabled() { return _stopRoastingConfirmationEnabled; }
	public void setStopRoastingConfirmationEnabled(final boolean enabled) { _stopRoastingConfirmationEnabled = enabled; }
	public boolean isCurvePredictionEnabled() { return _curvePredictionEnabled; }
	public void setCurvePredictionEnabled(final boolean enabled) { _curvePredictionEnabled = enabled; }
	public boolean isFirstCrackPredictionEnabled() { return _firstCrackPredictionEnabled; }
	public void setFirstCrackPredictionEnabled(final boolean enabled) { _firstCrackPredictionEnabled = enabled; }
	public boolean isFlickPredictionEnabled() { return _flickPredictionEnabled; }
	public void setFlickPredictionEnabled(final boolean enabled) { _flickPredictionEnabled = enabled; }
	public int getCurvePredictionRequestInterval() { return _curvePredictionRequestInterval; }
	public void setCurvePredictionRequestInterval(final int seconds) { _curvePredictionRequestInterval = seconds; }
	public boolean isSoundAlarmOnEventsEnabled() { return _soundAlarmOnEventsEnabled; }
	public void setSoundAlarmOnEventsEnabled(final boolean enabled) { _soundAlarmOnEventsEnabled = enabled; }
	public boolean isAlarmsToastNotificationEnabled() { return _alarmsToastNotificationEnabled; }
	public void setAlarmsToastNotificationEnabled(final boolean enabled) { _alarmsToastNotificationEnabled = enabled; }
	public int getAlarmsSoundRepetitions() { return _alarmsSoundRepetitions; }
	public void setAlarmsSoundRepetitions(final int repetitions) { _alarmsSoundRepetitions = repetitions; }
	public double getAlarmsSoundVolume() { return _alarmsSoundVolume; }
	public void setAlarmsSoundVolume(final double volume) { _alarmsSoundVolume = volume; }
	public boolean isBetweenBatchProtocolEnabled() { return _betweenBatchProtocolEnabled; }
	public void setBetweenBatchProtocolEnabled(final boolean enabled) { _betweenBatchProtocolEnabled = enabled; }
	public Smoothing getRorSmoothing() { return _rorSmoothing; }
	public void setRorSmoothing(final Smoothing rorSmoothing) { _rorSmoothing = rorSmoothing; }
	public int getRor() { return _ror; }
	public void setRor(final int ror) { _ror = ror; }
	public boolean isReplayEnabled() { return _replayEnabled; }
	public void setReplayEnabled(final boolean enabled) { _replayEnabled = enabled; }
	public int getResetGasThreshold() { return _resetGasThreshold; }
	public void setResetGasThreshold(final int resetGasThreshold) { _resetGasThreshold = resetGasThreshold; }
	public boolean isEventAutoMarking() { return _eventAutoMarking; }
	public void setEventAutoMarking(final boolean eventAutoMarking) { _eventAutoMarking = eventAutoMarking; }
	public boolean isAutoDetectionEnabled() { return _autoDetectionEnabled; }
	public void setAutoDetectionEnabled(final boolean enabled) { _autoDetectionEnabled = enabled; }
	public boolean isAutoStartEnabled() { return _autoStartEnabled; }
	public void setAutoStartEnabled(final boolean enabled) { _autoStartEnabled = enabled; }
	public double getStartThreshold() { return _startThreshold; }
	public void setStartThreshold(final double startThreshold) { _startThreshold = startThreshold; }
	public double getEndThreshold() { return _endThreshold; }
	public void setEndThreshold(final double endThreshold) { _endThreshold = endThreshold; }
	public boolean isReferenceCommentHistoryHidden() { return _referenceCommentHistoryHidden; }
	public void setReferenceCommentHistoryHidden(final boolean hidden) { _referenceCommentHistoryHidden = hidden; }
	public int getGasCurveAsCommentsThreshold() { return _gasCurveAsCommentsThreshold; }
	public void setGasCurveAsCommentsThreshold(final int threshold) { _gasCurveAsCommentsThreshold = threshold; }
	public String[] getEnabledEventsChart() { return _enabledEventsChart; }
	/**
	 * Stored as a sorted copy. The getter hands out that stored array itself.
	 */
	public void setEnabledEventsChart(final String[] events) { _enabledEventsChart = sorted(events); }
	public String[] getEnabledEventsSidebar() { return _enabledEventsSidebar; }
	public void setEnabledEventsSidebar(final String[] events) { _enabledEventsSidebar = sorted(events); }
	public String[] getEnabledEventsPopup() { return _enabledEventsPopup; }
	public void setEnabledEventsPopup(final String[] events) { _enabledEventsPopup = sorted(events); }
	public Set<String> getPreFills() { return _preFills; }
	/**
	 * The TreeSet copy sorts the names and drops duplicates.
	 */
	public void setPreFills(final Set<String> preFills) { _preFills = new TreeSet<>(preFills); }
	public int getNumCommentsSidebar() { return _numCommentsSidebar; }
	public void setNumCommentsSidebar(final int numCommentsSidebar) { _numCommentsSidebar = numCommentsSidebar; }
	public boolean isTimeLapseEnabled() { return _timeLapseEnabled; }
	public void setTimeLapseEnabled(final boolean enabled) { _timeLapseEnabled = enabled; }
	public int getMaxRoastCount() { return _maxRoastCount; }
	public void setMaxRoastCount(final int maxRoastCount) { _maxRoastCount = maxRoastCount; }
	public int getMaxRoastingTime() { return _maxRoastingTime; }
	public void setMaxRoastingTime(final int maxRoastingTime) { _maxRoastingTime = maxRoastingTime; }
	public long getTime() { return _time; }
	public void setTime(final long time) { _time = time; }
	public double getMinTemp() { return _minTemp; }
	public void setMinTemp(final double minTemp) { _minTemp = minTemp; }
	public double getMaxTemp() { return _maxTemp; }
	public void setMaxTemp(final double maxTemp) { _maxTemp = maxTemp; }
	public double getMinRiseRate() { return _minRiseRate; }
	public void setMinRiseRate(final double minRiseRate) { _minRiseRate = minRiseRate; }
	public double getMaxRiseRate() { return _maxRiseRate; }
	public void setMaxRiseRate(final double maxRiseRate) { _maxRiseRate = maxRiseRate; }
	public Integer getPrintFontSize() { return _printFontSize; }
	public void setPrintFontSize(final Integer printFontSize) { _printFontSize = printFontSize; }
	public RoastLabel.QrCodePosition getPrintQrCodePosition() { return _printQrCodePosition; }
	public void setPrintQrCodePosition(final RoastLabel.QrCodePosition position) { _printQrCodePosition = position; }
	public String getPrintLabelStyle() { return _printLabelStyle; }
	public void setPrintLabelStyle(final String printLabelStyle) { _printLabelStyle = printLabelStyle; }
	public Map<String, String> getPrintLabelMapping() { return _printLabelMapping; }
	/**
	 * Copied into a LinkedHashMap, which keeps the caller's entry order.
	 */
	public void setPrintLabelMapping(final Map<String, String> mapping) { _printLabelMapping = new LinkedHashMap<>(mapping); }
	public Long getSelectedMachineId() { return _selectedMachineId; }
	public void setSelectedMachineId(final Long selectedMachineId) { _selectedMachineId = selectedMachineId; }
	public Collection<Channel> getChannels() { return _channels; }
	/**
	 * Copied into an ArrayList owned by this object.
	 */
	public void setChannels(final Collection<Channel> channels) { _channels = new ArrayList<>(channels); }
	public String[] getChannelOrder() { return _channelOrder; }
	/**
	 * Stored as given, without a copy.
	 */
	public void setChannelOrder(final String[] channelOrder) { _channelOrder = channelOrder; }
}
