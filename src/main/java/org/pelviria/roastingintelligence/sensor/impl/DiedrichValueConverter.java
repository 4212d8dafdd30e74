/*
 * Turns a ratiometric reading into a whole percentage: it subtracts the offset 196, divides by the
 * constructor's calibration factor and rounds with MathUtil.roundHalfToEven.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.util.MathUtil;

public class DiedrichValueConverter implements SensorValueConverter {

    private final double _magicNumber;

    public DiedrichValueConverter(double magicNumber) {
        _magicNumber = magicNumber;
    }

    @Override
    public boolean isRatiometric() {
        return true;
    }

    @Override
    public double convertValue(double sensorValue) {
        // With a factor of 6, a reading of 796 gives (796 - 196) / 6 = 100; a factor of 0 yields
        // infinity or NaN.
        final double percent = (sensorValue - 196) / _magicNumber;
        return MathUtil.roundHalfToEven(percent, 0);
    }

}
