/*
 * Converts a raw Phidget22 reading into a stored value; the conversion may throw PhidgetException.
 */
package org.pelviria.roastingintelligence.sensor;

import com.phidget22.PhidgetException;

public interface SensorValueConverterPhidget22 {

    double convertValue(double sensorValue) throws PhidgetException;

}
