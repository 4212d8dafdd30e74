/*
 * Maps a raw sensor reading to a scaled value and reports whether the input is ratiometric.
 */
package org.pelviria.roastingintelligence.sensor;

public interface SensorValueConverter {

    boolean isRatiometric();

    double convertValue(double sensorValue);

}
