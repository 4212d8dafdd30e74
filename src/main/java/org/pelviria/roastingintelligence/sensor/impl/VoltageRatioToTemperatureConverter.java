/*
 * Converts a bridge voltage ratio into a temperature for an RTD whose nominal resistance is given
 * at construction. It uses a quadratic in the term VB/(Vi - VB) and rounds the result to two
 * decimals.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import com.phidget22.PhidgetException;

import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;

public class VoltageRatioToTemperatureConverter implements SensorValueConverterPhidget22 {

    private final double _resistance;

    public VoltageRatioToTemperatureConverter(double resistance) {
        _resistance = resistance;
    }

    private double round(double value, int precision) {
        final double factor = Math.pow(10, precision);
        // Math.rint rounds ties to the even integer after scaling; for example, precision 2
        // multiplies by 100 before rounding.
        return (double) Math.rint(value * factor) / factor;
    }

    private double convertBridgeValue(double r0, double VB) {
        final double A = 4.7503 * Math.pow(10, 7);
        final double B = 4.6156 * Math.pow(10, 5);
        final double Vi = 1.0; // 1000 mV -> Vi = 1V

        // The ratio is scaled to millivolts against a 1000 mV excitation; a ratio of exactly 1.0
        // makes the denominators below zero, giving infinity.
        VB *= 1000;

        double a = A / Math.pow(r0, 2.0);
        double b = Math.pow(VB / (Vi * 1000 - VB), 2.0);
        double c = B / r0;
        double d = VB / (Vi * 1000 - VB);

        // With r0 = 100 and a ratio of 0, both terms are 0 and the result is -242.615, which
        // rounds to -242.62 or -242.61 depending on floating-point representation.
        double result = a * b + c * d - 242.615;
        return round(result, 2);
    }

    @Override
    public double convertValue(double value) throws PhidgetException {
        return convertBridgeValue(_resistance, value);
    }

}
