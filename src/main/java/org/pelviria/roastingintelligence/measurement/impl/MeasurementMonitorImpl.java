/*
 * Polls one measurement source on a timer and writes its readings into every registered model on
 * the JavaFX application thread. start schedules a task aligned to the next whole second,
 * repeating at the time emitter's interval. Each run either reads the source or, when the source
 * is not ready, tries to reopen it at most once per reconnect interval. Readings are filtered for
 * implausible values, rounded and matched to channels of this source's factory class. A runLater
 * block then stores them in active channels. stop ends the timer for good and closes the source.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementMonitor;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.TimeEmitter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.NanoTime;

public class MeasurementMonitorImpl implements MeasurementMonitor, SettingsListener {
    private static final Log _log = LogFactory.getLog(MeasurementMonitorImpl.class);

    /**
     * Milliseconds between open attempts, measured on the time emitter's clock.
     */
    private static final long RECONNECT_INTERVAL = 5000l;

    private TimerTask _channelTimerTask;
    private final Timer _timer;
    private final TimeEmitter _timeEmitter;
    private final MeasurementSource _source;
    /**
     * Copy-on-write, so the timer thread and the JavaFX thread can iterate while models are added
     * or removed elsewhere without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<MeasurementModel> _models;
    /**
     * Emitter time of the last reconnect window. It starts at 0, so the first open attempt comes
     * once emitter time passes 5000.
     */
    private long _lastReconnect;

    public MeasurementMonitorImpl(TimeEmitter timeEmitter, MeasurementSource source) {
        // A daemon thread, so a running monitor does not keep the JVM alive.
        _timer = new Timer(source.getClass().getSimpleName() + "-Timer", true);
        _timeEmitter = timeEmitter;
        _source = source;
        _models = new CopyOnWriteArrayList<>();
    }

    @Override
    public MeasurementSource getSource() {
        return _source;
    }

    @Override
    public void addModel(MeasurementModel model) {
        _models.add(model);
    }

    @Override
    public void removeModel(MeasurementModel model) {
        _models.remove(model);
    }

    synchronized void startChannelTimer() {
        // Cancels any earlier task first, so repeated start calls never leave two tasks polling.
        stopChannelTimer();
        // Align with next 1000ms timer grid point
        Date start = new Date(((NanoTime.currentTimeMillis() / 1000l) * 1000) + 1000l);
        _channelTimerTask = new MonitoringTimerTask();
        _timer.scheduleAtFixedRate(_channelTimerTask, start, _timeEmitter.getInterval());
    }

    synchronized void stopChannelTimer() {
        if (_channelTimerTask != null) {
            _channelTimerTask.cancel();
            // purge drops the cancelled task from the timer's queue.
            _timer.purge();
        }
    }

    @Override
    public void start() {
        startChannelTimer();
    }

    @Override
    public void stop() throws IOException {
        stopChannelTimer();
        // Timer.cancel ends the timer thread permanently, so this monitor cannot be started again
        // after stop.
        _timer.cancel();
        _source.close();
    }

    @Override
    public void settingsChanged(AppModel appModel) {
        // Only channels belonging to this source's factory class are passed to configure.
        Collection<Channel> channels = appModel.getChannelsBySource(_source.getFactory().getClass());
        _source.configure(channels);
    }

    /**
     * Removes entries in place, so the map must support iterator removal. An empty map from a
     * failed poll has nothing to remove and passes through. The bounds are exclusive: -500 and
     * 3000 are dropped, 2999.9 is kept, and null values are kept.
     */
    Map<String, Double> filter(Map<String, Double> measurements) {
        Iterator<Map.Entry<String, Double>> it = measurements.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Double> entry = it.next();
            Double value = entry.getValue();
            if (value != null && (value <= -500d || value >= 3000d)) {
                _log.warn(String.format("Channel %s value out of bounds (-500;+3000): %.3f C", entry.getKey(), value));
                it.remove();
            }
        }
        return measurements;
    }

    private final class MonitoringTimerTask extends TimerTask {
        @Override
        public void run() {
            long currentMillis = _timeEmitter.getTime();
            // To avoid reconnecting too often
            boolean reconnect = currentMillis > _lastReconnect + RECONNECT_INTERVAL;

            // All values from this tick share one timestamp. It comes from the emitter time passed
            // through MathUtil.roundLong with a 1000 ms step.
            long roundedMillis = MathUtil.roundLong(currentMillis, 1000L);
            final Date now = new Date(roundedMillis);
            // Filled on the timer thread and afterwards only read inside the runLater block.
            final Map<String, Double> values = new HashMap<>();

            if (_source.isReady()) {
                // The source is read once per tick, however many models are registered.
                Map<String, Double> sourceValues = filter(_source.getValues());
                for (MeasurementModel model : _models) {
                    for (Channel channel : model.getChannels()) {
                        // Models may hold channels from other sources. Only channels whose factory
                        // class matches this source's factory are filled here.
                        if (_source.getFactory().getClass().equals(channel.getSourceFactory())) {
                            Double value = sourceValues.get(channel.getName());
                            if (value != null) {
                                value = MathUtil.roundHalfToEven(value, 1);
                            }
                            // Null is stored for channels the source did not return or the filter
                            // dropped. The JavaFX block skips these.
                            values.put(channel.getName(), value);
                        }
                    }
                }
            } else if (reconnect) {
                // Open failures are handled inside the source. values stays empty, so this tick
                // writes nothing.
                _source.open();
            }

            // Updated on every eligible tick, even when the source was ready. After a drop, the
            // first open attempt can therefore wait up to RECONNECT_INTERVAL.
            if (reconnect) {
                _lastReconnect = currentMillis;
            }

            // Models are changed only on the JavaFX application thread. isActive is checked when
            // this block runs, not when the values were read.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    for (MeasurementModel tempModel : _models) {
                        for (Channel channel : tempModel.getChannels()) {
                            if (channel.isActive()) {
                                Double value = values.get(channel.getName());
                                if (value != null) {
                                    tempModel.put(channel, now, value);
                                }
                            }
                        }
                    }
                }
            });
        }
    }
}
