/*
 * Replays the curves of a recorded roast as live measurements. Until a roast starts, it reports
 * each curve's first value plus a small random offset. roastingStarted loads each non-control
 * curve into a queue, and each getValues call then takes the next value from every queue. Queues
 * are dropped as they run dry, and the source falls back to the random values once all are empty
 * or the roast is aborted. open and close only toggle the ready flag and notify status listeners.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Roast;

public class DemoSourceImpl extends AbstractMeasurementSource implements RoastingListener {

    private final Random _random = new Random();

    private final Roast _roast;
    private final Map<String, Channel> _channels;
    private final Map<String, Double> _defaultValues;
    /**
     * Values per curve still to be replayed. When this is empty, getValues switches to the random
     * defaults.
     */
    private final Map<String, Queue<Double>> _curves;
    private volatile boolean _ready;

    public DemoSourceImpl(MeasurementSourceFactory measurementSourceFactory, Roast roast) {
        super(measurementSourceFactory);

        _roast = roast;
        _channels = new LinkedHashMap<>();
        _curves = new ConcurrentHashMap<>();
        _defaultValues = new ConcurrentHashMap<>();

        for (Map.Entry<String, Curve> curveEntry : _roast.getCurves().entrySet()) {
            // firstEntry assumes every curve has at least one point. These starting values also
            // include control curves.
            _defaultValues.put(curveEntry.getKey(), curveEntry.getValue().firstEntry().getValue());
        }
    }

    @Override
    public void open() {
        _ready = true;
        fireStatusChanged();
    }

    @Override
    public boolean isReady() {
        return _ready;
    }

    @Override
    public void configure(Collection<Channel> channels) {
        _channels.clear();
        for (Channel channel : channels) {
            _channels.put(channel.getName(), channel);
        }
    }

    @Override
    public Double getValue(String channelName) {

        // Reading one channel polls every queue through getValues, so each call advances every
        // replayed curve by one step.
        if (_curves.containsKey(channelName)) {
            return getValues().get(channelName);
        }

        return null;
    }

    @Override
    public Map<String, Double> getValues() {

        Map<String, Double> values = new HashMap<>();

        if (_curves.isEmpty()) {

            // Random offsets added to each curve's first value
            for (Map.Entry<String, Double> defaultValue : _defaultValues.entrySet()) {
                // nextInt(50) gives 0 to 49, so the offset is 0.0 to 4.9, and a first value of
                // 20.0 becomes anything from 20.0 to 24.9.
                Double value = defaultValue.getValue() + (_random.nextInt(50) / 10d);
                values.put(defaultValue.getKey(), value);
            }

        } else {

            for (Map.Entry<String, Queue<Double>> curEntry : _curves.entrySet()) {
                values.put(curEntry.getKey(), curEntry.getValue().poll());
            }

            // Queues emptied by this poll are removed now, so a curve that ends early stops
            // appearing in the map.
            Iterator<Queue<Double>> it = _curves.values().iterator();
            while (it.hasNext()) {
                if (it.next().isEmpty()) {
                    it.remove();
                }
            }
        }

        return values;
    }

    @Override
    public void close() throws IOException {
        _ready = false;
        fireStatusChanged();
    }

    @Override
    public void roastingStarted(RoastingModel roastingModel) {

        // Clearing first restarts the replay from the beginning if another roast starts.
        _curves.clear();
        for (Map.Entry<String, Curve> curveEntry : _roast.getCurves().entrySet()) {
            if (!curveEntry.getKey().matches(".+[cC]ontrol")) {
                _curves.put(curveEntry.getKey(), new LinkedList<>(curveEntry.getValue().values()));
            }
        }

        for (Channel channel : _channels.values()) {
            if (channel.isActive()) {
                // Earlier values of the active configured channels are cleared, so the replay
                // starts on empty curves.
                roastingModel.getCurveModel(channel).getRootModel().getValues().clear();
                roastingModel.getCurveModel(channel).getRootModel().fireCurveChanged();
            }
        }
    }

    @Override
    public void roastingForced(RoastingModel roastingModel) {
    }

    @Override
    public void roastingAborted(RoastingModel roastingModel) {
        _curves.clear();
    }

    @Override
    public void roastingStopped(RoastingModel roastingModel) {
    }

    @Override
    public void roastingFinalized(RoastingModel roastingModel) {
    }

}
