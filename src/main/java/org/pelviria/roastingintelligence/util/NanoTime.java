package org.pelviria.roastingintelligence.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides wall-clock milliseconds interpolated from {@link System#nanoTime()} relative to an epoch
 * synchronized with {@link System#currentTimeMillis()}.
 */
public final class NanoTime {

    private static final Log _log = LogFactory.getLog(NanoTime.class);

    // Baseline epoch for the diff in nanos and millis, taken at class load and on each sync
    private static volatile long _nanos;
    private static volatile long _millis;

    // (Re-)synchronize the epoch for diffing
    static {
        sync();
    }

    /**
     * Synchronize the epoch against {@link System#currentTimeMillis()} for subsequently returned
     * values; {@link #currentTimeMillis()} may drift from the results of {@link System#currentTimeMillis()}
     * as the offset is held between synchronizations.
     */
    public static synchronized void sync() {
        // Both readings are taken under the same lock that currentTimeMillis() holds, so a reader
        // never pairs nanos from one sync with millis from another.
        _nanos = System.nanoTime();
        _millis = System.currentTimeMillis();
    }

    /**
     * Returns current <tt>System#currentTimeMillis</tt> interpolated from {@link System#nanoTime()}.
     */
    public static synchronized long currentTimeMillis() {
        // Rounds to the nearest millisecond rather than truncating: 2,499,600 ns elapsed gives
        // 2.4996, which rounds to 2, so the result is _millis + 2.
        long elapsedMillis = Math.round((System.nanoTime() - _nanos) / 1000000.0);
        long currentTimeMillis = _millis + elapsedMillis;

        // The extra System.currentTimeMillis() call for the drift check is only made when tracing
        // is on.
        if (_log.isTraceEnabled()) {
            long diff = System.currentTimeMillis() - currentTimeMillis;
            // Log the difference if beyond a millisecond
            if (Math.abs(diff) > 1)
                _log.trace("nanoTime/currentTimeMillis = " + diff);
        }

        return currentTimeMillis;
    }

    // Holds static
    private NanoTime() {
    }
}
