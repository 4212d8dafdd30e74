/*
 * Maps a non-ratiometric reading to 0–100. It first scales the reading to milliamps, then maps the
 * 4–20 mA range linearly onto the percentage scale and rounds to one decimal.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.util.MathUtil;

public class Phidget1132ValueConverter implements SensorValueConverter {

    private static final double FACTOR = 0.022222222222222222222222222222;
    private static final double SCALE_MIN = 0;
    private static final double SCALE_MAX = 100;
    private static final double SCALE_DIFF = SCALE_MAX - SCALE_MIN;
    private static final double SENSOR_MIN = 4;
    private static final double SENSOR_MAX = 20;
    private static final double SENSOR_DIFF = SENSOR_MAX - SENSOR_MIN;

    @Override
    public boolean isRatiometric() {
        return false;
    }

    @Override
    public double convertValue(double sensorValue) {
        // FACTOR is 1/45, so a reading of 540 gives 12 mA and (12 - 4) * (100 / 16) + 0 = 50.
        // Readings below 180 give negative results and readings above 900 exceed 100, because
        // nothing clamps them.
        final double mA = sensorValue * FACTOR;
        final double percent = (((mA - SENSOR_MIN) * (SCALE_DIFF / SENSOR_DIFF)) + SCALE_MIN);
        return MathUtil.roundHalfToEven(percent, 1);
    }
}
