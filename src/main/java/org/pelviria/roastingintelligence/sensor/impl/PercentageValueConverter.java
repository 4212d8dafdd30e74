/*
 * Divides the ratiometric reading by 10 and rounds to zero decimals with MathUtil.roundHalfToEven;
 * for example, 1000 gives 100.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.util.MathUtil;

public class PercentageValueConverter implements SensorValueConverter {

    @Override
    public boolean isRatiometric() {
        return true;
    }

    @Override
    public double convertValue(double sensorValue) {
        return MathUtil.roundHalfToEven(sensorValue / 10, 0);
    }

}
