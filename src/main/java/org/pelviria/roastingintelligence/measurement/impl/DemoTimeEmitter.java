/*
 * Supplies a simulated clock for demo roasts. Each getTime call moves the time a full second ahead
 * while getInterval asks for 100 ms, so polling at that interval runs the demo ten times faster
 * than real time.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.measurement.TimeEmitter;
import org.pelviria.roastingintelligence.util.NanoTime;

public class DemoTimeEmitter implements TimeEmitter, RoastingListener {

    private long _time = NanoTime.currentTimeMillis();

    @Override
    public long getInterval() {
        return 100;
    }

    @Override
    public long getTime() {
        _time += 1000l;
        return _time;
    }

    @Override
    public void roastingStarted(RoastingModel roastingModel) {
        // The clock restarts from real time at each roast start, and the first reading after that
        // is one second later.
        _time = NanoTime.currentTimeMillis();
    }

    @Override
    public void roastingForced(RoastingModel roastingModel) {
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

}
