// Stands in for the Phidget22 library: sensor value change listener.
package com.phidget22;

public interface VoltageRatioInputSensorChangeListener {
	void onSensorChange(VoltageRatioInputSensorChangeEvent e);
}
