// Stands in for the Phidget22 library: sensor value change event.
package com.phidget22;

public class VoltageRatioInputSensorChangeEvent {
	private final double _sensorValue;

	VoltageRatioInputSensorChangeEvent(double sensorValue) {
		_sensorValue = sensorValue;
	}

	public double getSensorValue() {
		return _sensorValue;
	}
}
