/*
 * Scales a ratiometric reading to a percentage of 950 and rounds it to a whole number; for
 * example, 475 gives 50 and 950 gives 100.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.util.MathUtil;

public class DiedrichVoltageValueConverter implements SensorValueConverter {

    @Override
    public boolean isRatiometric() {
        return true;
    }

    @Override
    public double convertValue(double sensorValue) {
        final double percentage = (sensorValue / 950) * 100;
        return MathUtil.roundHalfToEven(percentage, 0);
    }

}
