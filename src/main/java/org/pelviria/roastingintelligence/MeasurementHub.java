/*
 * Turns readings from measurement sources into per-channel curves. The constructor builds one
 * monitor for each source that comes from a factory with configured channels, shares one time
 * emitter across all monitors, and registers the hub as a model so readings arrive in put.
 * settingsChanged rebuilds the channel and curve maps and reuses existing curve data by channel
 * name. put stores each value in the root curve, trims repeated points for units not compatible
 * with Celsius, and removes keys older than a rolling thirty-minute threshold.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.AutoStartSource;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementMonitor;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.TimeEmitter;
import org.pelviria.roastingintelligence.measurement.impl.DefaultTimeEmitter;
import org.pelviria.roastingintelligence.measurement.impl.DemoTimeEmitter;
import org.pelviria.roastingintelligence.measurement.impl.MeasurementMonitorImpl;
import org.pelviria.roastingintelligence.measurement.impl.TemperaturePhidgetSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.NanoTime;

public class MeasurementHub implements MeasurementModel, SettingsListener {

	private final Log _log = LogFactory.getLog(MeasurementHub.class);

	/**
	 * Keyed by channel name and refilled from the active channels on each settingsChanged.
	 */
	private final Map<String, Channel> _channels = new ConcurrentHashMap<String, Channel>();

	/**
	 * Per active channel, either a StandardCurveModel or a ConverterCurveModel wrapping one. put
	 * writes into the root, so any wrapper derives from raw values.
	 */
	private final Map<String, CurveModel> _curveModels = new LinkedHashMap<String, CurveModel>();

	/**
	 * Holds entries only for channels whose ROR is enabled. Each chain is built on top of the
	 * matching _curveModels entry.
	 */
	private final Map<String, CurveModel> _rorModels = new LinkedHashMap<String, CurveModel>();

	/**
	 * Insertion order keeps start, stop and model fan-out in the order the sources were
	 * configured.
	 */
	private final Map<MeasurementSource, MeasurementMonitor> _measurementSources;

	private final TimeEmitter timeEmitter;
	
	/**
	 * Set from the Phidget temperature factory's sources; if that factory yields several, the last
	 * one is kept.
	 */
	private MeasurementSource _ambientSource;

	public MeasurementHub(RoastingManager roastingManager, AppModel appModel, Set<MeasurementSourceFactory> sourceFactories, MeasurementListener listener, AutoStartListener autoStartListener) throws IOException {
		// Time-lapse timing needs demo mode and the preference together. The demo emitter is
		// registered as a roasting listener so it receives roasting events.
		if (appModel.isDemoMode() && appModel.getPreferences().isTimeLapseEnabled()) {
			DemoTimeEmitter demoTimeEmitter = new DemoTimeEmitter();
			roastingManager.addRoastingListener(demoTimeEmitter);
			this.timeEmitter = demoTimeEmitter;
		}
		else {
			this.timeEmitter = new DefaultTimeEmitter();
		}
		
		_measurementSources = new LinkedHashMap<MeasurementSource, MeasurementMonitor>();
		for(MeasurementSourceFactory sourceFactory: sourceFactories) {
			// Factories with no configured channels are skipped, so their sources are never
			// fetched or configured.
			Set<Channel> channels = appModel.getChannelsBySource(sourceFactory.getClass());
			if (!channels.isEmpty()) {
				for(MeasurementSource source: sourceFactory.getMeasurementSources()) {
					if (source instanceof SettingsListener) 
						appModel.addSettingsListener((SettingsListener)source);
					if (source instanceof AutoStartSource)
						((AutoStartSource)source).addRoastingStartListener(autoStartListener);
					
					source.addMeasurementListener(listener);
					source.configure(channels);
					_log.info(String.format("Configured %s for %s", source.getClass().getSimpleName(), channels.toString()));
					// Every monitor gets the same timeEmitter, and the hub is added as a model so
					// monitored values flow into put.
					MeasurementMonitorImpl monitor = new MeasurementMonitorImpl(timeEmitter, source);
					appModel.addSettingsListener(monitor);
					monitor.addModel(this);
					_measurementSources.put(source, monitor);
					if (sourceFactory instanceof TemperaturePhidgetSourceFactory) 
						_ambientSource = source;
				}
			}
		}
	}

	@Override
	public Date getStartDate() {
		return getThresholdDate();
	}

	public long getTime() {
		return this.timeEmitter.getTime();
	}

	private Date getThresholdDate() {
		// 1000 * 60 * 30 = 1,800,000 ms, so the threshold is thirty minutes before now.
		return new Date(NanoTime.currentTimeMillis() - (1000L * 60L * 30)); // keep half an hour
	}

	public Set<MeasurementSource> getMeasurementSources() {
		return _measurementSources.keySet();
	}

	public Collection<MeasurementMonitor> getMeasurementMonitors() {
		return _measurementSources.values();
	}
	
	/**
	 * Returns null when there is no ambient source, when it is not ready, or when it has no
	 * ambientTemperature value.
	 */
	public Measure getAmbientTemperature() {
		if (_ambientSource == null || !_ambientSource.isReady()) 
			return null;
		Double ambient = _ambientSource.getValue("ambientTemperature");
		if (ambient != null) {
			Unit unit = _ambientSource.getFactory().getUnit("ambientTemperature");
			return new Measure(ambient, unit);
		}
		return null;
	}
	
	public void start() {
		for (MeasurementMonitor monitor : getMeasurementMonitors()) {
			try {
				monitor.start();
			} catch (IOException ex) {
				// The first failure aborts the loop. Monitors already started keep running, and
				// later ones are not started.
				throw new RuntimeException("Error starting MeasurementMonitor", ex);
			}
		}
	}

	public void stop() {
		for (MeasurementMonitor monitor: getMeasurementMonitors()) {
			try {
				// Errors are only logged, so stop is still attempted on every remaining monitor.
				monitor.stop();
			} catch (Exception ex) {
				_log.error(String.format("Error closing MeasurementMonitor for %s", monitor.getSource().getClass().getSimpleName()), ex);
			}
		}
	}

	public void addModel(MeasurementModel model) {
		for (MeasurementMonitor monitor: getMeasurementMonitors()) {
			monitor.addModel(model);
		}
	}

	public void removeModel(MeasurementModel model) {
		for (MeasurementMonitor monitor : getMeasurementMonitors()) {
			monitor.removeModel(model);
		}
	}

	@Override
	public Collection<Channel> getChannels() {
		return _channels.values();
	}

	@Override
	public CurveModel getCurveModel(Channel channel) {
		return _curveModels.get(channel.getName());
	}
	
	@Override
	public CurveModel getRorModel(Channel channel) {
		return _rorModels.get(channel.getName());
	}

	@Override
	public void put(Channel channel, Date date, Double value) {
		
		// A channel counts as active only if the last settingsChanged created a curve for its
		// name.
		if (!_curveModels.containsKey(channel.getName())) 
			return; // This channel is not active
			
		CurveModel curveModel = getCurveModel(channel).getRootModel();
		// The last two keys are read before the new value is inserted, so the pruning below
		// compares against earlier points.
		Long lastKey = curveModel.getValues().isEmpty() ? null : curveModel.getValues().lastKey();
		Long secondLastKey = null;
		if (lastKey != null) {
			SortedMap<Long, Double> headMap = curveModel.getValues().headMap(lastKey);
			if (!headMap.isEmpty())
				secondLastKey = headMap.lastKey();
		}
		
		// Keys are relative to the curve's zero point. For curves created here with new Date(0),
		// the key equals epoch milliseconds.
		Long time = date.getTime() - curveModel.getZeroPoint().getTime();
		
		// A null value stores nothing, but listeners are still notified at that time.
		if (value != null)
			curveModel.getValues().put(time, value);
		curveModel.fireCurveChanged(time);
		
		// Example: if keys 10 and 20 both hold 5.0 and 5.0 arrives at 30, key 20 is removed,
		// leaving 10 and 30. A flat run is kept only as its two endpoints.
		if (!Unit.CELSIUS.isCompatible(curveModel.getUnit())) {
			// remove all unnecessary points to reduce curve model data
			// we need at least two points with the same values
			// in order to get correct results
			if (value != null && lastKey != null && secondLastKey!= null &&
					value.equals(curveModel.getValues().get(lastKey)) &&
					value.equals(curveModel.getValues().get(secondLastKey)) &&
					curveModel.getValues().remove(lastKey) != null) { 
				curveModel.fireCurveChanged(lastKey);
			}
		}
	
		// remove values older than threshold
		Long thresholdTime = getThresholdDate().getTime();
		// headMap is a view, so removing through its iterator deletes from the curve itself. Each
		// removed key fires its own change.
		Iterator<Long> it = curveModel.getValues().headMap(thresholdTime).keySet().iterator();
		while (it.hasNext()) {
			Long t = it.next();
			it.remove();
			curveModel.fireCurveChanged(t);
		}
	}

	@Override
	public void settingsChanged(AppModel appModel) {
		_channels.clear();
		// The copy lets curves, and the data they hold, survive the rebuild for channels that are
		// still active.
		Map<String, CurveModel> oldModels = new HashMap<String, CurveModel>(_curveModels);
		_curveModels.clear();
		for (Channel channel: appModel.getActiveChannels()) {
		
			MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
			
			Unit unit = sourceFactory.getUnit(channel.getName());
			Unit displayUnit = appModel.getPreferences().getUnit(unit);
			
			_channels.put(channel.getName(), channel);
			
			CurveModel model = oldModels.get(channel.getName());
			if (model == null) 
				model = new StandardCurveModel(channel.getName(), new Date(0), unit);
			
			ConverterCurveModel converterModel = model.getModel(ConverterCurveModel.class);
			
			// A converter is added only once, when the unit or offset differs. Unwrapping to the
			// StandardCurveModel first keeps converters from being stacked.
			if(converterModel == null && (!unit.equals(displayUnit) || channel.getOffset() != 0)) {
				// unit differs from display unit or an offset is set
				model = model.getModel(StandardCurveModel.class);
                model = new ConverterCurveModel(model, displayUnit, channel.getOffset());
			} else if(converterModel != null) {
				converterModel.setUnit(displayUnit);
				converterModel.setOffset(channel.getOffset());
				converterModel.notifyCurveChanged(model);
			}
			
			// The stored entry is the converted model when one exists, so the ROR chain below sees
			// display units.
			_curveModels.put(channel.getName(), model);
			
			if (channel.isRorEnabled()) {
				// Order of wrapping: rate of rise with the smoothing preference, then scaling by
				// the ROR preference, then a moving average with 4.
				model = new RorCurveModel(model, appModel.getPreferences().getRorSmoothing());
				model = new ScalingCurveModel(model, appModel.getPreferences().getRor());
				model = new MovingAverageCurveModel(model, 4);
				_rorModels.put(channel.getName(), model);
			}
		}
	}
}
