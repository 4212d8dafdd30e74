/*
 * One roast with its lot, machine, profile, worker, dates, weights, named measures and named
 * curves, written to JSON under the roast filter with custom serializers for the measure and curve
 * maps. Values marked JsonIgnore are derived on each call from the stored fields and the inherited
 * comments: weight change, duration, event times, phase lengths, control-change comments and a
 * text summary. getPrimaryCurve gives the base class a bean temperature model.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.pelviria.util.model.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.pelviria.roastingintelligence.model.impl.AbstractCommentable;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.json.CurveDeserializer;
import org.pelviria.roastingintelligence.util.json.CurveSerializer;
import org.pelviria.roastingintelligence.util.json.MapAsNameValuesDeserializer;
import org.pelviria.roastingintelligence.util.json.MapAsNameValuesSerializer;

/**
 * Jackson looks up a property filter with the id roast when writing, so the writing mapper needs a
 * filter provider that knows this id.
 */
@JsonFilter("roast")
public class Roast extends AbstractCommentable {

	/**
	 * Starts as an empty Lot rather than null, so callers reach getLot().getId() and handle a null
	 * id instead.
	 */
	private Lot _lot = new Lot();
	private Long _machine;
	private Long _profile;
	private String _worker;
	private Long _scheduledId;
	private Date _startDate;
	private Date _endDate;
	private Date _markedAsReferenceDate;
	private Measure _startWeight;
	private Measure _endWeight;
	private String _notes;
	/**
	 * Insertion order is kept, so toSummary lists measures and getCommentsWithControl walks curves
	 * in the order they were added.
	 */
	private Map<String, Measure> _measures = new LinkedHashMap<>();
	private Map<String, Curve> _curves = new LinkedHashMap<>();
	/**
	 * volatile, so a change made on one thread is seen by readers on others without locking.
	 */
	private volatile boolean _synced;

	public Lot getLot() {
		return _lot;
	}

	public void setLot(Lot lot) {
		_lot = lot;
	}

	public Long getMachine() {
		return _machine;
	}

	public void setMachine(Long machine) {
		_machine = machine;
	}

	public Long getProfile() {
		return _profile;
	}

	public void setProfile(Long profile) {
		_profile = profile;
	}

	public String getWorker() {
		return _worker;
	}

	public void setWorker(String worker) {
		_worker = worker;
	}

	public Long getScheduledId() {
		return _scheduledId;
	}

	public void setScheduledId(Long scheduledId) {
		_scheduledId = scheduledId;
	}

	public Date getStartDate() {
		return _startDate;
	}

	public void setStartDate(Date startDate) {
		_startDate = startDate;
	}

	public Date getEndDate() {
		return _endDate;
	}

	public void setEndDate(Date endDate) {
		_endDate = endDate;
	}

	public Date getMarkedAsReferenceDate() {
		return _markedAsReferenceDate;
	}

	public void setMarkedAsReferenceDate(Date markedAsReferenceDate) {
		_markedAsReferenceDate = markedAsReferenceDate;
	}

	public Measure getStartWeight() {
		return _startWeight;
	}

	public void setStartWeight(Measure startWeight) {
		_startWeight = startWeight;
	}

	public Measure getEndWeight() {
		return _endWeight;
	}

	public void setEndWeight(Measure endWeight) {
		_endWeight = endWeight;
	}

	@JsonIgnore
	public Double getWeightChange() {
		if (_startWeight == null || _endWeight == null) {
			return null;
		}
		// Both steps convert the start weight into the end weight's unit, giving a unitless
		// fraction: 10 kg in and 8.5 kg out gives -1.5 / 10 = -0.15.
		return _endWeight.subtract(_startWeight).divide(_startWeight);
	}

	public String getNotes() {
		return _notes;
	}

	public void setNotes(String notes) {
		_notes = notes;
	}

	@JsonSerialize(using = MapAsNameValuesSerializer.class)
	public Map<String, Measure> getMeasures() {
		return _measures;
	}

	@JsonDeserialize(using = MapAsNameValuesDeserializer.class)
	public void setMeasures(Map<String, Measure> measures) {
		_measures = measures;
	}

	@JsonSerialize(using = CurveSerializer.class)
	public Map<String, Curve> getCurves() {
		return _curves;
	}

	@JsonDeserialize(using = CurveDeserializer.class)
	public void setCurves(Map<String, Curve> curves) {
		_curves = curves;
	}

	/**
	 * Keeps only active channels that have a curve, ordered by the given channels rather than the
	 * stored map.
	 */
	public Map<String, Curve> getCurves(Collection<Channel> channels) {
		Map<String, Curve> curves = new LinkedHashMap<>();
		for (Channel channel : channels) {
			if (channel.isActive() && _curves.containsKey(channel.getName())) {
				curves.put(channel.getName(), _curves.get(channel.getName()));
			}
		}
		return curves;
	}

	public void setComments(Collection<RoastingComment> comments) {
		// Adding through addComment gives each comment the base class handling instead of putting
		// it straight into the list.
		_comments.clear();
		comments.forEach(this::addComment);
	}

	/** the comments together with one per value change of each control curve */
	@JsonIgnore
	public Collection<RoastingComment> getCommentsWithControl() {
		List<RoastingComment> comments = new ArrayList<>(getComments());
		MeasureFormat format = MeasureFormat.getInstance();
		for (Map.Entry<String, Curve> entry : _curves.entrySet()) {
			if (entry.getKey().matches(Measures.CONTROL_PATTERN)) {
				// lastValue starts null, so the first point of each control curve always adds a
				// comment; after that only changes do, so values 50, 50, 60 give comments at the
				// first and third points.
				Double lastValue = null;
				for (Map.Entry<Long, Double> point : entry.getValue().entrySet()) {
					if (!point.getValue().equals(lastValue)) {
						comments.add(new RoastingComment(point.getKey(), entry.getKey(),
								format.format(new Measure(point.getValue(), entry.getValue().getUnit()))));
					}
					lastValue = point.getValue();
				}
			}
		}
		// Sorting by time interleaves the control comments with the regular ones.
		comments.sort(new RoastingComment.TimeComparator());
		return comments;
	}

	@JsonIgnore
	public Map<String, Long> getEventTimes() {
		Map<String, Long> eventTimes = new HashMap<>();
		for (RoastingComment comment : getComments()) {
			if (comment.getEvent() != null) {
				// putIfAbsent keeps the first comment in iteration order when an event is marked
				// more than once.
				eventTimes.putIfAbsent(comment.getEvent(), comment.getTime());
			}
		}
		return eventTimes;
	}

	/** durations of the drying, maillard and development phases, as far as their events are marked */
	@JsonIgnore
	public Map<String, Long> getModulationPhases() {
		Map<String, Long> eventTimes = getEventTimes();
		Long colorChange = eventTimes.get("colorChange");
		Long firstCrack = eventTimes.get("firstCrack");
		Map<String, Long> phases = new HashMap<>();
		// With color change at 240000, first crack at 480000 and a duration of 600000, drying is
		// 240000, maillard 480000 - 240000 = 240000 and development 600000 - 480000 = 120000; a
		// phase is left out when one of its events or the duration is missing.
		if (colorChange != null) {
			phases.put("drying", colorChange);
			if (firstCrack != null) {
				phases.put("maillard", firstCrack - colorChange);
			}
		}
		if (firstCrack != null && getDuration() != null) {
			phases.put("development", getDuration() - firstCrack);
		}
		return phases;
	}

	@JsonIgnore
	public boolean isSynced() {
		return _synced;
	}

	public void setSynced(boolean synced) {
		_synced = synced;
	}

	@JsonIgnore
	@Override
	public Long getDuration() {
		if (_startDate == null || _endDate == null) {
			return null;
		}
		// Milliseconds between the two dates.
		return _endDate.getTime() - _startDate.getTime();
	}

	@Override
	protected CurveModel getPrimaryCurve() {
		// A new model is built on each call from the bean temperature curve, starting at the
		// roast's start date; without that curve there is none.
		Curve curve = _curves.get(Measures.BEAN_TEMPERATURE);
		if (curve == null) {
			return null;
		}
		CurveModel model = new StandardCurveModel(Measures.BEAN_TEMPERATURE, _startDate, curve.getUnit());
		model.getValues().putAll(curve);
		return model;
	}

	public List<String> toSummary() {
		MeasureFormat format = MeasureFormat.getInstance();
		List<String> lines = new ArrayList<>();
		if (_startWeight != null) {
			lines.add(Messages.m_(Measures.START_WEIGHT) + ": " + format.format(_startWeight));
		}
		if (_endWeight != null) {
			lines.add(Messages.m_(Measures.END_WEIGHT) + ": " + format.format(_endWeight));
		}
		if (getDuration() != null) {
			// Milliseconds are turned into seconds for the duration unit, so 600000 becomes 600.
			lines.add(Messages.m_(Measures.DURATION) + ": " + format.format(new Measure(getDuration() / 1000d, Unit.DURATION)));
		}
		for (Map.Entry<String, Measure> entry : _measures.entrySet()) {
			// Measures with a null value are left out.
			if (entry.getValue() != null) {
				lines.add(Messages.m_(entry.getKey()) + ": " + format.format(entry.getValue()));
			}
		}
		return lines;
	}
}
