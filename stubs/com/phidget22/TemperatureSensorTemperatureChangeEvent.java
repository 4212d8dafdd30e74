// Stands in for the Phidget22 library: temperature change event.
package com.phidget22;

public class TemperatureSensorTemperatureChangeEvent {
	private final double _temperature;

	TemperatureSensorTemperatureChangeEvent(double temperature) {
		_temperature = temperature;
	}

	public double getTemperature() {
		return _temperature;
	}
}
