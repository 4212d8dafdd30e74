/*
 * Supplies the real clock from NanoTime in milliseconds and asks to be polled every 1000
 * milliseconds.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import org.pelviria.roastingintelligence.measurement.TimeEmitter;
import org.pelviria.roastingintelligence.util.NanoTime;

public class DefaultTimeEmitter implements TimeEmitter {

    @Override
    public long getInterval() {
        return 1000l;
    }

    @Override
    public long getTime() {
        return NanoTime.currentTimeMillis();
    }

}
