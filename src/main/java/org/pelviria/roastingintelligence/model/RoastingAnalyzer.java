/*
 * Detects three moments of a roast from a temperature curve: the start, the turning point and the
 * end. Each curve-change notification runs analyze, which looks only for the next moment not yet
 * detected, so detection moves strictly in that order. Each detected moment is reported once to
 * every registered listener. Detection rests on searchTrendStartKey: it first asks
 * calculateTemperatureChange whether the recent trend is large enough, then walks back to the key
 * where that trend began. Curve keys are millisecond offsets, added to the curve's zero point to
 * form dates.
 */
package org.pelviria.roastingintelligence.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.SortedMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;

public class RoastingAnalyzer implements CurveModelListener, RoastingListener {
	private static final Log _log = LogFactory.getLog(RoastingAnalyzer.class);
	
	/**
	 * Thresholds are signed: a negative value makes searchTrendStartKey look for a falling trend
	 * and a positive one for a rising trend. The setters below replace these defaults.
	 */
	private double _startThreshold = Defaults.TEMPERATURE_DROP_START.doubleValue();
	private double _turningPointThreshold = Defaults.TEMPERATURE_RISE_TURNINGPOINT.doubleValue();
	private double _endThreshold = Defaults.TEMPERATURE_DROP_END.doubleValue();

	/**
	 * When set, the end is never searched for, and the turning point search waits until the roast
	 * has lasted 20 seconds.
	 */
	private boolean _turningPointOnly;
	
	/**
	 * Detected moments are never cleared once set, so each is reported at most once per instance.
	 */
	private Date _startDate;
	private Date _turningPoint;
	private Date _endDate;
	
	private final RoastingModel _roastingModel;
	private final RoastingAnalyzerListener[] _listeners;

	/**
	 * A null listener array is rejected. Calling with no listeners gives an empty array, which is
	 * allowed.
	 */
	public RoastingAnalyzer(RoastingModel roastingModel, RoastingAnalyzerListener...listeners) {
		if(listeners==null)
			throw new NullPointerException("listeners is null");
		_roastingModel = roastingModel;
		_listeners = listeners;
	}

	public void setTurningPointOnly(boolean turningPointOnly) {
		_turningPointOnly = turningPointOnly;
	}
	
	public void setStartThreshold(double startThreshold) {
		_startThreshold = startThreshold;
	}
	
	public void setTurningPointThreshold(double turningPointThreshold) {
		_turningPointThreshold = turningPointThreshold;
	}

	public void setEndThreshold(double endThreshold) {
		_endThreshold = endThreshold;
	}
	
	/**
	 * Walks backwards from the last point of the curve while the trend continues
	 * and the <code>searchInterval</code> is not exceeded.
	 * 
	 * @return difference between the temperature at the last point and the temperature at the
	 *         earliest point of the trend, <code>null</code> if the curve has fewer than two points
	 */
	public Double calculateTemperatureChange(SortedMap<Long, Double> curve, long searchInterval) {
		if(curve.size()<2)
			return null;
		
		// The TreeSet copy yields the keys in descending order. The first key returned is the last
		// one, so the first pass compares the last value with itself, leaves the direction unknown
		// and sets diff to 0.
		Iterator<Long> it = new TreeSet<>(curve.keySet()).descendingIterator();
		long searchStart = curve.lastKey().longValue();
		Boolean curveRising = null;

		Double diff = null;
		double startValue = curve.get(searchStart).doubleValue();
		long current = searchStart;
		Double previousValue = null;
		// Example with interval 30000, keys 0, 10000, 20000 and 30000, and values 100, 102, 105
		// and 110: the passes give diff 0, 5, 8 and 10, and 10 is returned once no keys remain.
		// The interval test runs after a point is used, so the first point at or beyond the
		// interval still counts.
		do {
			current = it.next().longValue();
			Double currentValue = curve.get(current);
			
			// The direction is fixed by the first earlier value that differs from the last by more
			// than 0.01. A lower earlier value means rising, with a positive diff; a higher one
			// means falling, with a negative diff.
			if(curveRising==null) {
				if(currentValue+0.01<startValue)
					curveRising=Boolean.TRUE;
				else if(currentValue-0.01>startValue)
					curveRising=Boolean.FALSE;
			}
			
			// Going backwards, the trend ends when a value turns the other way by more than 0.01,
			// and the change up to the previous point is returned. previousValue is set by then,
			// because the direction can only become known from the second pass on.
			if((Boolean.TRUE.equals(curveRising) && currentValue-0.01>previousValue) ||
				(Boolean.FALSE.equals(curveRising) && currentValue+0.01<previousValue))
				return diff;
			
			diff = startValue-currentValue;
			previousValue = currentValue;
		} while(it.hasNext() && (searchStart-current)<searchInterval);
		
		return diff;
	}
	
	/**
	 * Returns the key where the recent trend began. It returns null when the change from
	 * calculateTemperatureChange does not strictly exceed minChange in its sign direction, so a
	 * minChange of 0 never qualifies. The walk back only considers keys within 60 seconds of its
	 * first key, whatever interval is passed. includeEqualValues lets flat stretches extend the
	 * trend.
	 */
	public Long searchTrendStartKey(SortedMap<Long, Double> curve, long interval, double minChange, boolean includeEqualValues) {
		Long trendStart = null;

		Double diff = calculateTemperatureChange(curve, interval);
		if(_log.isTraceEnabled())
			_log.trace(diff+" / "+interval+" ms ("+minChange+" required)");
		if(diff!=null && ((minChange>0 && diff>minChange) || (minChange<0 && diff<minChange))) {

			ArrayList<Long> list = new ArrayList<>(curve.keySet());
			// With the cursor at size-1, previous() returns the second-to-last key, so the walk
			// starts there. A non-null diff guarantees at least two keys.
			ListIterator<Long> it = list.listIterator(list.size()-1);
			Long searchStart = it.previous();
			// extremum tracks the lowest value so far for rising trends (minChange>=0) and the
			// highest for falling ones. Each earlier key that continues it becomes the new
			// trendStart.
			double extremum = curve.get(searchStart).doubleValue();

			while(it.hasPrevious()) {
				Long current = it.previous();

				// This is a fixed 60 second window from the walk's first key; leaving it returns
				// the best start found so far.
				if((Math.abs(searchStart.longValue()-current.longValue()) > 60000)) {
					/* only search in interval */
					return trendStart;
				}

				double currentTemp = curve.get(current).doubleValue();
				// Example for a rising trend with values 110, 105, 105, 107 going back. With equal
				// values included the start moves to the second 105; without them the walk stops
				// at the first 105.
				if(includeEqualValues && ((minChange>=0 && currentTemp<=extremum) 
						|| (minChange<0 && currentTemp>=extremum))) {
					trendStart = current;
					extremum = currentTemp;
				} else if(!includeEqualValues && ((minChange>=0 && currentTemp<extremum) 
						|| (minChange<0 && currentTemp>extremum))) {
					trendStart = current;
					extremum = currentTemp;
				} else {
					return trendStart;
				}

			}
		}
		
		return trendStart;
	}
	
	/**
	 * Nothing runs once the roasting model has an end date. Only one branch runs per call: start,
	 * otherwise turning point, otherwise end.
	 */
	private void analyze(CurveModel curveModel) { 
		if(_roastingModel.getEndDate()!=null)
			return;
		
		if(_startDate==null) {
			SortedMap<Long, Double> values = curveModel.getValues();
			
			// The start search uses a 30 second change window and includes equal values.
			Long startKey = searchTrendStartKey(values, 30000, _startThreshold, true);
			// Fallback: if no trend is found but the curve spans at least 60 seconds, the first
			// sample becomes the start.
			if(startKey==null && !values.isEmpty() && Math.abs(values.lastKey()-values.firstKey())>=60000) {
				_startDate = new Date(curveModel.getZeroPoint().getTime()+values.firstKey());
				fireStartDetected(_startDate);
			} else {
				if(startKey!=null) {
					_startDate = new Date(curveModel.getZeroPoint().getTime()+startKey);
					fireStartDetected(_startDate);
				}
			}
		} else if(_turningPoint==null) {
			// While the roast is under 20 seconds long, the turning point search waits.
			if(_turningPointOnly && _roastingModel.getDuration()<20000)
				return;
			Long tpKey = searchTrendStartKey(curveModel.getValues(), 30000, _turningPointThreshold, true);
			if(tpKey!=null) {
				Date turningPoint = new Date(curveModel.getZeroPoint().getTime()+tpKey);
				// A turning point at or before the start is ignored and searched for again on the
				// next change.
				if(turningPoint.after(_startDate)) {
					_turningPoint = turningPoint;
					fireTurningPointDetected(_turningPoint);
				}
			}
		} else if(!_turningPointOnly && _endDate == null) {
			// The end search uses a 5 second window and strictly monotonic values, so a flat
			// stretch stops the walk.
			Long endKey = searchTrendStartKey(curveModel.getValues(), 5000, _endThreshold, false);
			if(endKey!=null) {
				_endDate = new Date(curveModel.getZeroPoint().getTime()+endKey);
				fireEndDetected(_endDate);
			}
		}
	}

	private void fireStartDetected(Date startDate) {
		for (RoastingAnalyzerListener listener : _listeners) 
			listener.startDetected(_roastingModel, startDate);
	}

	private void fireTurningPointDetected(Date turningPoint) {
		for (RoastingAnalyzerListener listener : _listeners) 
			listener.truningPointDetected(_roastingModel, turningPoint);
	}

	private void fireEndDetected(Date endDate) {
		for (RoastingAnalyzerListener listener : _listeners) 
			listener.endDetected(_roastingModel, endDate);
	}

	@Override
	public void roastingStarted(RoastingModel roastingModel) {
	}

	@Override
	public void roastingForced(RoastingModel roastingModel) {
		// A start date already on the model replaces detection, so analyze goes on to the turning
		// point. A start that was already detected is kept.
		if(_startDate==null && roastingModel.getStartDate()!=null) {
			_log.debug("ROAST START SET");
			_startDate=roastingModel.getStartDate();
		}
	}

	@Override
	public void roastingAborted(RoastingModel roastingModel) {
	}

	@Override
	public void roastingStopped(RoastingModel roastingModel) {
	}

	@Override
	public void roastingFinalized(RoastingModel roastingModel) {
	}

	@Override
	public void notifyCurveChanged(CurveModel source) {
		analyze(source);
	}

	@Override
	public void notifyCurveChanged(CurveModel source, long time) {
		analyze(source);
	}

	
}
