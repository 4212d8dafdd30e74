package org.pelviria.roastingintelligence.util;

/**
 * Configures the amount of smoothing to apply, which defines
 * different window lengths and intervals used for the smoothing.
 *
 */
public enum Smoothing {
    /**
     * The arguments are window length, interval and offset, in that order. Only STANDARD uses
     * offset 0.
     */
    LOW(5, 10, -1), STANDARD(10, 18, 0), HIGH(10, 30, -1);

    private int _windowLength;
    private int _interval;
    private final int _offset;

    private Smoothing(int windowLength, int interval, int offset) {
        _windowLength = windowLength;
        _interval = interval;
        _offset = offset;
    }

    public int getWindowLength() {
        return _windowLength;
    }

    public int getInterval() {
        return _interval;
    }

    public int getOffset() {
        return _offset;
    }
}
