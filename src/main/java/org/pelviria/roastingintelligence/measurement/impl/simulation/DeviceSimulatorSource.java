/*
 * Simulates a controllable device entirely in memory. configure() records the channels and sets
 * each to its minimum. setValue stores written values, and getValue or getValues reads them back
 * from the same map after a fixed pause. Only gasControl supports auto mode, signalled by the
 * value -1.0.
 */
package org.pelviria.roastingintelligence.measurement.impl.simulation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.AbstractMeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

public class DeviceSimulatorSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

    /**
     * Each synchronized read and write sleeps this many milliseconds first; if interrupted, the
     * stack trace is printed and the call carries on.
     */
    private final long readWriteDelayMs = 100;
    
    /**
     * Shared state for all reads and writes; getValues hands out this same map, so callers see
     * later writes directly.
     */
    private final HashMap<String, Double> valueMap = new HashMap<>();
    private final ArrayList<Channel> channels = new ArrayList<>();

    public DeviceSimulatorSource(MeasurementSourceFactory factory) {
        super(factory);
    }

    @Override
    public Double getMinValue(String field) {
        // Ranges per control: gas 0 to 100, airflow 50 to 100, drum pressure 80 to 180, drum speed
        // 35 to 80; unknown names give null.
        switch (field) {
            case "gasControl":
                return Double.valueOf(0);
            case "airflowControl":
                return Double.valueOf(50);
            case "drumPressureControl":
                return Double.valueOf(80);
            case "drumSpeedControl":
                return Double.valueOf(35);
            default:
                return null;
        }
    }

    @Override
    public Double getMaxValue(String field) {
        switch (field) {
            case "gasControl":
            case "airflowControl":
                return Double.valueOf(100);
            case "drumPressureControl":
                return Double.valueOf(180);
            case "drumSpeedControl":
                return Double.valueOf(80);
            default:
                return null;
        }
    }

    @Override
    public synchronized void setValue(String field, Double value) {
        try {
            Thread.sleep(readWriteDelayMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        valueMap.put(field, value);
    }

    @Override
    public Set<String> getConfiguredChannels() {
        // Names are collected into a set, so duplicate channel names collapse to one.
        return channels.stream().map(c -> c.getName()).collect(Collectors.toSet());
    }

    @Override
    public void open() {
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // The previous channel list is replaced, but map entries for channels from earlier calls
        // are kept.
        this.channels.clear();
        this.channels.addAll(channels);
        initializeValues(channels);
    }

    private void initializeValues(Collection<Channel> channels) {
        for (Channel channel : channels) {
            // Channels without a defined minimum start as null.
            valueMap.put(channel.getName(), getMinValue(channel.getName()));
            valueMap.put(channel.getName(), getMinValue(channel.getName()));
        }
    }

    @Override
    public synchronized Double getValue(String channel) {
        try {
            Thread.sleep(readWriteDelayMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return valueMap.get(channel);
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        try {
            Thread.sleep(readWriteDelayMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return valueMap;
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public boolean valueIndicatesAutoMode(String controlField, double value) {
        // Exact comparison: only gasControl set to -1.0 counts as auto mode.
        return "gasControl".equals(controlField) && value == -1.0;
    }

    @Override
    public boolean supportsAutoMode(String controlField) {
        return "gasControl".equals(controlField);
    }

}
