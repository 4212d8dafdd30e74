// Stands in for the Phidget22 library: temperature change listener.
package com.phidget22;

public interface TemperatureSensorTemperatureChangeListener {
	void onTemperatureChange(TemperatureSensorTemperatureChangeEvent e);
}
