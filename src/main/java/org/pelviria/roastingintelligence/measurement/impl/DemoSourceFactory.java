/*
 * Provides a demo source that replays a roast read from demo-roast.json in the user's home
 * directory. The roast is loaded once, cached in _demoRoast, and its curves are patched to fill
 * gaps at one-second steps. getUnit takes units from those curves but skips control curves.
 * getMeasurementSources wraps the cached roast in a new DemoSourceImpl and registers it with the
 * application's RoastingManager, so the source hears when roasts start and abort.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.Collect;
import com.pelviria.util.model.Unit;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.io.FileUtils;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.service.impl.JsonReader;

public class DemoSourceFactory implements MeasurementSourceFactory {

    private static final String[] TYPES = new String[]{"Demo"};
    public static final String DEMO_FILE = "demo-roast.json";

    protected Roast _demoRoast;

    /**
     * A read or parse failure is rethrown unchecked with the file path. _demoRoast stays null in
     * that case, so the next call tries to load the file again.
     */
    private Roast getDemoRoast() {
        if (_demoRoast == null) {
            File demoFile = new File(FileUtils.getUserDirectory(), DEMO_FILE);

            try {
                JsonReader reader = new JsonReader();
                _demoRoast = reader.read(new FileReader(demoFile, Defaults.CHARSET));
            } catch (Exception ex) {
                throw new RuntimeException("Error loading " + demoFile.getAbsolutePath(), ex);
            }

            // Fill gaps in every curve with the last known value, one entry per second
            Map<String, Double> lastValues = new HashMap<>();
            // The demo roast must contain a "beanTemperature" curve, because its last time stamp
            // decides how far the gap filling runs.
            Curve beanCurve = _demoRoast.getCurves().get("beanTemperature");

            for (long t = 0; t <= beanCurve.lastKey().longValue(); t += 1000) {
                for (Map.Entry<String, Curve> curveEntry : _demoRoast.getCurves().entrySet()) {
                    String name = curveEntry.getKey();
                    SortedMap<Long, Double> curve = curveEntry.getValue();
                    Long key = Collect.proximate(curve, t, 500L);
                    // Example: a curve with values at 0 and 3000, where proximate finds nothing
                    // for 1000 and 2000, gets the value from 0 at both times. A curve with no
                    // value yet is filled with 0.
                    if (key == null) {

                        Double lastValue = lastValues.containsKey(name) ? lastValues.get(name) : 0d;
                        curve.put(t, lastValue);

                    } else {
                        lastValues.put(name, curve.get(key));
                    }
                }
            }
        }
        return _demoRoast;
    }

    @Override
    public void setup(Set<SourceParameter> parameterValues) throws Exception {
    }

    @Override
    public int getChannelCount() {
        return 0;
    }

    @Override
    public String[] getTypes() {
        return TYPES;
    }

    @Override
    public Unit getUnit(String measureName) {
        // Example: "burnerControl" gives null even if that curve exists, which matches the control
        // curves DemoSourceImpl leaves out of the replay.
        if (!measureName.matches(".+[cC]ontrol")
                && getDemoRoast().getCurves().containsKey(measureName)) {
            return getDemoRoast().getCurves().get(measureName).getUnit();
        }

        return null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        return Collections.emptySet();
    }

    @Override
    public MeasurementSource[] getMeasurementSources() throws IOException {

        // Each call builds a fresh source and adds it as a roasting listener.
        RoastingManager roastingManager = RoastingIntelligenceApp.retrieveSingleton(RoastingManager.class);

        DemoSourceImpl source = new DemoSourceImpl(this, getDemoRoast());
        roastingManager.addRoastingListener(source);

        return new MeasurementSource[]{source};
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
